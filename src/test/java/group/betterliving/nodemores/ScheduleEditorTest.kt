package group.betterliving.nodemores

import android.app.AlarmManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class ScheduleEditorTest {
    private lateinit var activity: MainActivity
    private lateinit var root: LinearLayout
    private var group = 0
    private var closed = false

    @Before
    fun open() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val g = Groups.create(activity, "Choir")!!
        Groups.addMember(activity, g.id, "Ann Lee", "555 0101")
        Groups.setScheduled(activity, g.id, true)
        group = g.id
        root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        activity.setContentView(root)
        // A new schedule, as the group screen's Add opens it.
        ScheduleEditor(activity, group, Schedule(id = Groups.newScheduleId(Groups.get(activity, group)!!)!!)) {
            closed = true
        }.build(root)
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun click(text: String) =
        views(root).filterIsInstance<TextView>().first { it !is EditText && it.text.toString() == text }.performClick()

    private fun type(hint: String, text: String) =
        views(root).filterIsInstance<EditText>().first { it.hint == hint }.setText(text)

    private fun nextAlarm() =
        shadowOf(activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm

    @Test
    fun weeklyScheduleIsStoredAndArmedForItsNextDay() {
        click("Weekly")
        click("Wed")
        type("HH:MM", "07:45")
        click("Save")

        val s = Groups.get(activity, group)!!.schedule(2)!!
        assertEquals(Repeat.WEEKLY, s.repeat.freq)
        assertEquals(setOf(3), s.repeat.days)
        assertEquals(7 to 45, s.hour to s.minute)
        val at = Instant.ofEpochMilli(nextAlarm()!!.triggerAtTime).atZone(ZoneId.systemDefault())
        assertEquals(3, at.dayOfWeek.value)
        assertEquals(7 to 45, at.hour to at.minute)
        assertTrue(at.toLocalDate() > LocalDate.now().minusDays(1) && at.toLocalDate() < LocalDate.now().plusDays(8))
        assertTrue(closed)
    }

    @Test
    fun rotaArmsItsReminderAheadOfTheMeeting() {
        click("Rota")
        click("Add meeting")
        click("Ann Lee")
        type("HH:MM", "23:59")
        type("Minutes before each meeting", "30")
        click("Save")

        val s = Groups.get(activity, group)!!.schedule(2)!!
        assertEquals(1, s.rota.size)
        assertEquals(30, s.remindBefore)
        assertEquals("555 0101", s.rota[0].host)
        // The meeting is today's weekday at 23:59, so its reminder is at 23:29 (a week on, once past).
        val meeting = Instant.ofEpochMilli(nextAlarm()!!.triggerAtTime + 30 * 60_000L).atZone(ZoneId.systemDefault())
        assertEquals(s.rota[0].day to "23:59", meeting.dayOfWeek.value to "%02d:%02d".format(meeting.hour, meeting.minute))
    }

    @Test
    fun anInvalidTimeOrNoWeekdayIsRefused() {
        type("HH:MM", "25:00")
        click("Save")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("00:00 to 23:59"))
        click("Weekly")
        type("HH:MM", "08:00")
        click("Save")
        assertEquals("Choose at least one weekday", ShadowToast.getTextOfLatestToast())
        assertEquals(1, Groups.get(activity, group)!!.schedules.size)
        assertEquals(null, nextAlarm())
        assertTrue(!closed)
    }
}
