/*
 * Two tests on the application context. The first saves a special day with one SMS step two hours
 * ahead, then checks the alarm's trigger time and the SMS, message and number extras of the
 * service it starts when fired. The second records answered calls on either side of the roll-call
 * boundary, runs a not-reached schedule through CallSequenceService and expects only the member
 * called before the boundary.
 */
package group.betterliving.nodemores

import android.app.AlarmManager
import android.os.Looper
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UnstartedPartsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun specialDaySmsStepIsArmedAndSentWhenItsAlarmFires() {
        val zone = ZoneId.systemDefault()
        // Seconds and nanos are dropped because a Step keeps only hour and minute, so 10:37:42
        // gives 12:37:00; late in the evening the two hours move it to the next day, which
        // monthValue and dayOfMonth then follow.
        val at = LocalDateTime.ofInstant(Instant.ofEpochMilli(System.currentTimeMillis()), zone)
            .plusHours(2).withSecond(0).withNano(0)
        val atMs = at.atZone(zone).toInstant().toEpochMilli()
        SpecialDays.put(app, SpecialDays.Day(0, SpecialDays.TAB_PEOPLE, "Ann Lee", SpecialDays.KIND_BIRTHDAY,
            at.monthValue, at.dayOfMonth, number = "+15550101",
            steps = listOf(SpecialDays.Step(at.hour, at.minute, SpecialDays.CH_SMS, "Happy birthday, Ann!"))))

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Null here means put armed no alarm, and the !! then fails the test.
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(atMs, alarm.triggerAtMs)
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()

        val run = shadowOf(app).nextStartedService
        assertEquals("sms", run.getStringExtra(CallSequenceService.EXTRA_SPECIAL_MODE))
        assertEquals("Happy birthday, Ann!", run.getStringExtra(CallSequenceService.EXTRA_SPECIAL_MESSAGE))
        // The redial extra is JSON array text whose entries carry the number.
        assertEquals("+15550101", JSONArray(run.getStringExtra(CallSequenceService.EXTRA_REDIAL)).getJSONObject(0).getString("number"))
    }

    @Test
    fun notReachedRollCallLeavesOutWhoAnsweredSinceMonday() {
        // The boundary for today, taken as the start of Monday.
        val monday = RollCall.sinceMillis("", LocalDate.now())
        val ann = Groups.Contact("Ann", "+15550101")
        val bo = Groups.Contact("Bo", "+15550102")
        CallHistory.clear(app)
        // Ann answered exactly at the boundary and counts as reached.
        CallHistory.add(app, CallHistory.Call(ann.number, ann.name, CallHistory.OUT, monday, talk = 60, outcome = "Answered · 1:00"))
        // Bo answered one millisecond before it, so he still counts as not reached.
        CallHistory.add(app, CallHistory.Call(bo.number, bo.name, CallHistory.OUT, monday - 1, talk = 60, outcome = "Answered · 1:00"))
        val g = Groups.create(app, "Who choir", members = listOf(ann, bo),
            schedules = listOf(Schedule(id = 1, who = RollCall.WHO_NOT_REACHED, voice = false)))!!

        // Starts the service with the intent ScheduleReceiver builds for schedule 1 of this group,
        // triggered Manual.
        val service = Robolectric.buildService(CallSequenceService::class.java,
            ScheduleReceiver.runIntent(app, g.id, 1, "Manual")).create().startCommand(0, 1)
        var run: RunStatus.Run? = null
        // The run ends before its service does, so none of its work reaches the next test.
        repeat(200) { run = RunStatus.history(app).firstOrNull { it.group == g.name }; if (run != null && CallSequenceService.currentGroupName.isEmpty()) return@repeat; Thread.sleep(25) }
        service.destroy()
        // fail throws, so a missing run fails the test rather than being compared with null.
        assertEquals(listOf(bo.name), run?.calls?.map { it.name } ?: fail("no run"))
    }
}
