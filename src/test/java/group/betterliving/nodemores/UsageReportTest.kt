package group.betterliving.nodemores

import android.content.Context
import com.posthog.PostHog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Usage reports of finished runs, as they reach the stub server. */
@RunWith(RobolectricTestRunner::class)
class UsageReportTest {
    private val c: Context = RuntimeEnvironment.getApplication()

    // Only this test's runs carry this trigger.
    private val trigger = "Usage report test"

    private fun reported() = Remote.request("GET", "stub/events", null).getJSONArray("events").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }
            .filter { it.optJSONObject("properties")?.optString("trigger") == trigger }
    }

    private fun finishRun(people: Int) {
        RunStatus.start(c, trigger, "Choir", List(people) { "Person $it" to "555010$it" })
        RunStatus.finish(c, "Completed OK")
    }

    @Test
    fun aFinishedRunIsReportedOnlyWhileReportsAreOn() {
        StubServer.pointAt(c)
        Remote.refresh(c)
        Usage.setOn(c, false)
        finishRun(1)
        Usage.setOn(c, true)
        finishRun(2)
        var events = emptyList<JSONObject>()
        // Polled until the run's event is in, then a while longer for any second one.
        for (i in 0 until 40) {
            PostHog.flush()
            Thread.sleep(250)
            events = reported()
            if (events.isNotEmpty() && i >= 8) break
        }
        assertEquals(1, events.size)
        assertEquals("roll_call_run", events[0].getString("event"))
        assertEquals(2, events[0].getJSONObject("properties").getInt("called"))
    }
}
