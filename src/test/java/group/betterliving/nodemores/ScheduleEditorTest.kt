/*
 * Exercises the schedule editor through the UI. Before each test it opens MainActivity, creates a
 * scheduled group "Choir" with one member, taps the Groups tab by raw touch, opens the group and
 * presses "Add schedule". Tests fill fields found by hint and press controls found by text, then
 * read back the stored schedule with Groups.get and the alarm through the AlarmManager shadow.
 * page() narrows every search to the view tagged as the Groups list or a group screen, so texts
 * elsewhere in the shell are not matched.
 */
package group.betterliving.nodemores

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** The schedule editor, opened from a group's screen on the Groups page as a person would. */
@RunWith(RobolectricTestRunner::class)
class ScheduleEditorTest {
    /**
     * Set in open() before each test; every helper reads it.
     */
    private lateinit var activity: MainActivity
    /**
     * Id of the group created in open().
     */
    private var group = 0
    @get:Rule val screens = Screens()

    @Before
    fun open() {
        activity = screens.open()
        // The group is created through storage, not through the UI.
        val g = Groups.create(activity, "Choir")!!
        Groups.addMember(activity, g.id, "Ann Lee", "555 0101")
        Groups.setScheduled(activity, g.id, true)
        group = g.id
        // The group was made behind the page, so the page is rebuilt as after a sync.
        activity.rebuild(1)
        idle()
        // The Groups tab, as GroupsPageTest taps it.
        val shell = views(activity.window.decorView).first { it is RootForTest }
        // The tab is the semantics node whose text includes "Groups".
        val tab = nodes((shell as RootForTest).semanticsOwner.unmergedRootSemanticsNode)
            .first { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "Groups" } == true }
        val c = tab.boundsInRoot.center
        val t = SystemClock.uptimeMillis()
        // DOWN then UP at the tab's center taps it.
        shell.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y, 0))
        shell.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, c.x, c.y, 0))
        idle()
        (text("Choir").parent as View).performClick()
        idle()
        // The group already has one schedule, since the refusal test finds exactly one. The
        // schedule saved in these tests is read back as id 2.
        click("Add schedule")
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    /**
     * Ten 100 ms steps, one second of looper time in all.
     */
    private fun idle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    /** The Groups page's content (the editor keeps the group screen's tag). */
    private fun page() = views(activity.window.decorView).first {
        // A tag of "list" or "group:..." marks the Groups page's content view.
        it.getTag(R.id.polaris_screen)?.toString()?.let { t -> t == "list" || t.startsWith("group:") } == true
    }

    /**
     * EditTexts are skipped so a field whose typed text equals t is never matched.
     */
    private fun text(t: String) = views(page()).filterIsInstance<TextView>().first { it !is EditText && it.text.toString() == t }

    private fun click(t: String) {
        text(t).performClick()
        idle()
    }

    /**
     * Uses the first field whose hint matches.
     */
    private fun type(hint: String, text: String) =
        views(page()).filterIsInstance<EditText>().first { it.hint == hint }.setText(text)

    /** The editor closed back to the group's screen. */
    private fun closed() = runCatching { text("‹ All groups") }.isSuccess

    /**
     * The shadow's next scheduled alarm, or null when none is set.
     */
    private fun nextAlarm() =
        shadowOf(activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm

    /**
     * Saves a weekly schedule for Wednesday at 07:45. It should be stored as WEEKLY with day 3 and
     * armed for a Wednesday at 07:45 within the coming week.
     */
    @Test
    fun weeklyScheduleIsStoredAndArmedForItsNextDay() {
        click("Weekly")
        click("Wed")
        type("HH:MM", "07:45")
        click("Save")

        val s = Groups.get(activity, group)!!.schedule(2)!!
        assertEquals(Repeat.WEEKLY, s.repeat.freq)
        // Day numbers follow java.time's ISO numbering, where Monday is 1 and Wednesday is 3,
        // matching dayOfWeek.value below.
        assertEquals(setOf(3), s.repeat.days)
        assertEquals(7 to 45, s.hour to s.minute)
        val armed = nextAlarm()!!.triggerAtTime
        val at = Instant.ofEpochMilli(armed).atZone(ZoneId.systemDefault())
        assertEquals(3, at.dayOfWeek.value)
        assertEquals(7 to 45, at.hour to at.minute)
        // After yesterday and before eight days on, so the alarm falls between today and seven
        // days ahead.
        assertTrue(at.toLocalDate() > LocalDate.now().minusDays(1) && at.toLocalDate() < LocalDate.now().plusDays(8))
        // A successful save closes the editor back to the group screen.
        assertTrue(closed())

        // Taking the alarm above dropped it as a reboot does, its record kept: the next start arms it again.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Opening a new activity arms the stored schedules again.
        screens.open()
        // The same shared AlarmManager is checked for an alarm at the exact time armed before.
        val alarms = shadowOf(activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        assertTrue(alarms.any { it.triggerAtTime == armed })
    }

    /**
     * Saves a one-meeting rota hosted by Ann Lee at 23:59 with a reminder 30 minutes before.
     * Adding 30 minutes to the armed alarm should land on the meeting's weekday and time.
     */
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
        // The host is stored as the member's number, not the name.
        assertEquals("555 0101", s.rota[0].host)
        // The meeting is today's weekday at 23:59, so its reminder is at 23:29 (a week on, once past).
        val meeting = Instant.ofEpochMilli(nextAlarm()!!.triggerAtTime + 30 * 60_000L).atZone(ZoneId.systemDefault())
        // Day and zero-padded time are compared together; for example, 23:29 plus 30 minutes gives
        // 23:59.
        assertEquals(s.rota[0].day to "23:59", meeting.dayOfWeek.value to "%02d:%02d".format(meeting.hour, meeting.minute))
    }

    /**
     * 25:00 is refused with a toast naming the valid range, then Weekly with no day chosen is
     * refused. Nothing is saved, no alarm is armed and the editor stays open.
     */
    @Test
    fun anInvalidTimeOrNoWeekdayIsRefused() {
        type("HH:MM", "25:00")
        click("Save")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("00:00 to 23:59"))
        click("Weekly")
        type("HH:MM", "08:00")
        click("Save")
        assertEquals("Choose at least one weekday", ShadowToast.getTextOfLatestToast())
        // Only the group's original schedule remains.
        assertEquals(1, Groups.get(activity, group)!!.schedules.size)
        assertEquals(null, nextAlarm())
        assertTrue(!closed())
    }
}
