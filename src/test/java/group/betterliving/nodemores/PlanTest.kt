package group.betterliving.nodemores

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The plan as Remote keeps it: the free plan until the server's config arrives. */
@RunWith(RobolectricTestRunner::class)
class PlanTest {
    private val c: Context = RuntimeEnvironment.getApplication()

    // The free plan fixes ring and pause, over the owner's and the schedule's own values.
    private fun assertFreePlan() {
        c.getSharedPreferences("roomphones", Context.MODE_PRIVATE).edit()
            .putInt("ring_seconds", 40).putInt("pause_seconds", 3).commit()
        val s = Schedule(id = 1, ringSeconds = 40, pauseSeconds = 3)
        assertEquals(25, Schedule.ringSeconds(c, s))
        assertEquals(10, Schedule.pauseSeconds(c, s))
        assertEquals(10, Limits.gapSeconds(c))
        assertEquals(20, Limits.maxMembers(c))
        assertEquals(3, Limits.maxGroups(c))
    }

    @Test
    fun freePlanBeforeAnyConfig() {
        assertFreePlan()
        repeat(3) { assertNotNull(Groups.create(c, "Group $it")) }
        assertNull(Groups.create(c, "One too many"))
    }

    @Test
    fun refreshKeepsTheServersConfig() {
        StubServer.pointAt(c)
        Remote.refresh(c)
        assertFreePlan()
        assertEquals(listOf("Free", "Plus"), Remote.plans(c).map { it.name })
        val brisk = RunProfiles.admin(c).single { it.id == "brisk" }
        assertEquals("Plus", RunProfiles.neededPlan(brisk, RunProfiles.planFloors(c)))
        assertEquals(StubServer.base, Remote.analytics(c, "posthogHost") + "/")
        // Offline, refresh keeps the last config and throws nothing.
        c.getSharedPreferences("roomphones", Context.MODE_PRIVATE).edit()
            .putString("server", "http://127.0.0.1:1/").commit()
        Remote.refresh(c)
        assertEquals(2, Remote.plans(c).size)
    }
}
