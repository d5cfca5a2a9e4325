package group.betterliving.nodemores

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telecom.Call
import android.telecom.InCallService
import android.telecom.ParcelableCall
import android.telecom.TelecomManager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.android.internal.telecom.IInCallAdapter
import com.android.internal.telecom.IInCallService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private var run: ServiceController<CallSequenceService>? = null
    private var lineService: ServiceController<ReminderInCallService>? = null
    private lateinit var line: ReminderInCallService
    /** Telecom ids the in-call side asked to disconnect. */
    private val disconnects = mutableListOf<String>()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The run works on its own thread: look again, idling the main looper, for up to 5 s. */
    private fun await(what: () -> Boolean) {
        val until = System.currentTimeMillis() + 5000
        while (!what()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            idle()
            Thread.sleep(10)
        }
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun texts(a: CallActivity) =
        views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    private fun click(a: CallActivity, label: String) {
        views(a.window.decorView).first { it is TextView && it.text.toString() == label }.performClick()
        idle()
    }

    /**
     * A roll call of Ann and Bob started as the alarm starts it, with its first call placed and
     * reported by the in-call service; the call screen that service opens comes back resumed.
     */
    private fun rollCall(volumeHangUp: Boolean = false): Pair<Int, CallActivity> {
        // The services' live state and the history cache outlive earlier tests in this JVM.
        CallSequenceService.lastMissed = null
        CallHistory.clear(app)
        val group = Groups.create(app, "Choir", schedules = listOf(
            Schedule(id = 1, voice = false, volumeHangUp = volumeHangUp),
        ))!!.id
        Groups.addMember(app, group, "Ann", "5551001")
        Groups.addMember(app, group, "Bob", "5551002")
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        val telecom = app.getSystemService(TelecomManager::class.java)
        shadowOf(telecom).setDefaultDialerPackage(app.packageName)
        run = Robolectric.buildService(CallSequenceService::class.java,
            ScheduleReceiver.runIntent(app, group, 1, "Manual")).create().startCommand(0, 1)
        await { shadowOf(telecom).allOutgoingCalls.isNotEmpty() }

        // Telecom binds the in-call service, hands it its adapter (here one that notes what it
        // is asked to disconnect), then the call that was placed.
        lineService = Robolectric.buildService(ReminderInCallService::class.java).create()
        line = lineService!!.get()
        val telecomSide = IInCallService.Stub.asInterface(line.onBind(Intent(InCallService.SERVICE_INTERFACE)))
        telecomSide.setInCallAdapter(Proxy.newProxyInstance(
            javaClass.classLoader, arrayOf(IInCallAdapter::class.java),
        ) { _, m, args -> if (m.name == "disconnectCall") disconnects += args[0] as String; null } as IInCallAdapter)
        telecomSide.addCall(ParcelableCall.ParcelableCallBuilder()
            .setId("call1").setState(Call.STATE_DIALING)
            .setHandle(Uri.fromParts("tel", "5551001", null))
            .setCallDirection(Call.Details.DIRECTION_OUTGOING)
            .setChildCallIds(emptyList()).setConferenceableCallIds(emptyList())
            .createParcelableCall())
        idle()
        return group to Robolectric.buildActivity(CallActivity::class.java,
            shadowOf(app).nextStartedActivity).setup().get()
    }

    /** The system's word that the run's call is gone. */
    private fun callGone() {
        ReminderInCallService.onLine.toList().forEach { line.onCallRemoved(it) }
        idle()
    }

    @After
    fun end() {
        // Leave no run, call or reason behind for the next test in this JVM.
        run?.let {
            CallSequenceService.stopRun()
            await { disconnects.isNotEmpty() || ReminderInCallService.runCall() == null }
            callGone()
            await { CallSequenceService.currentGroupName.isEmpty() }
            it.destroy()
        }
        lineService?.destroy()
        CallSequenceService.takeEndReason()
    }

    @Test
    fun showsTheCallAndItsSkipAndStopReachTheRun() {
        val screen = rollCall().second
        val shown = texts(screen)
        assertTrue(shown.toString(), "Ann" in shown && "1 of 2" in shown && "Next: Bob" in shown)

        click(screen, "Skip")
        await { disconnects == listOf("call1") }
        callGone()
        await { RunStatus.callStatusOf(app, 0) == CallSequenceService.SKIPPED }

        click(screen, "Stop")
        // The run is written as stopped a moment before the service clears its live state.
        await { RunStatus.history(app).first().result == "Stopped by you" && CallSequenceService.currentGroupName.isEmpty() }
        // The run's end signals no one: the screen sees it on its next look, a second on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(texts(screen).toString(), "No call right now." in texts(screen))
    }

    @Test
    fun stopWhileASkippedCallEndsKeepsTheSkipOnThatCall() {
        val screen = rollCall().second
        click(screen, "Skip")
        click(screen, "Stop")
        await { disconnects.isNotEmpty() }
        callGone()
        await { RunStatus.history(app).first().result == "Stopped by you" }
        assertEquals(listOf(CallSequenceService.SKIPPED, "Pending"), (0..1).map { RunStatus.callStatusOf(app, it) })
    }

    @Test
    fun aReasonTagsTheNumberInReviewAndTheNoteGoesWithTheCall() {
        val (group, screen) = rollCall()
        val call = ReminderInCallService.runCall()!!
        views(screen.window.decorView).filterIsInstance<EditText>().single().setText("Bring the keys")
        assertEquals("Bring the keys", ReminderInCallService.notes[call])

        click(screen, HangUp.VOICEMAIL)
        assertEquals(Review.NEVER_ANSWERS, Review.tagOf(app, group, "5551001"))
        await { disconnects == listOf("call1") }
    }

    @Test
    fun volumeKeysEndTheRunWhenTheScheduleSaysSo() {
        val screen = rollCall(volumeHangUp = true).second
        screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        await { disconnects == listOf("call1") }
        callGone()
        await { RunStatus.history(app).first().result == "Stopped by you" }
    }

    @Test
    fun refreshWithNoScreenShowingDoesNothing() {
        CallActivity.refresh()
        Robolectric.buildActivity(CallActivity::class.java).setup().pause().stop().destroy()
        idle()
        // From the services' side, as from a call callback: nothing is posted to the main thread.
        Thread { CallActivity.refresh() }.apply { start(); join() }
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle)
    }
}
