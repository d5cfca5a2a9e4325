/*
 * Checks parts of the calling flow: a hang-up reason attached to a run's call and its undo,
 * RollCall.notReached, the Start action on a due-run notice, and syncing phone-linked members from
 * a fake contacts provider. Runs are real CallSequenceService instances built by Robolectric. The
 * in-call side is driven through the IInCallService binder with ParcelableCall objects shaped like
 * Telecom's. Background work is awaited with waitFor, which sleeps and idles the main looper until
 * a condition holds.
 */
package group.betterliving.nodemores

import android.Manifest
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.telecom.Call
import android.telecom.DisconnectCause
import android.telecom.InCallService
import android.telecom.ParcelableCall
import android.telecom.TelecomManager
import com.android.internal.telecom.IInCallAdapter
import com.android.internal.telecom.IInCallService
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A phone book of lookup key → (name, number), answering a query by lookup key or for all. */
class FakeContacts : ContentProvider() {
    /**
     * Set by the test, because Robolectric, not the test, creates the provider instance.
     */
    companion object { var rows = mapOf<String, Pair<String, String>>() }
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply {
            // With selection args, only the row whose key equals the first arg is returned; with
            // none, every row is. The selection text itself is ignored.
            rows.filterKeys { args == null || it == args[0] }.forEach { (key, row) ->
                val columns = mapOf(Phone.DISPLAY_NAME to row.first, Phone.NUMBER to row.second, Phone.LOOKUP_KEY to key)
                addRow(projection!!.map { columns[it] })
            }
        }
    /**
     * Read-only provider: writes change nothing.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class PartsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Two fixed members, used both as group members and as call targets.
     */
    private val ann = Groups.Contact("Ann", "+15550101")
    private val bo = Groups.Contact("Bo", "+15550102")

    /**
     * Runs everything due on the main looper without advancing its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(what: () -> Boolean) {
        // Up to 200 rounds of 25 ms real sleep followed by looper idling, about 5 s, before
        // failing.
        repeat(200) { if (what()) return; Thread.sleep(25); idle() }
        fail("timed out")
    }

    /** What Telecom would hand the in-call service for the run's call to [number]. */
    private fun call(state: Int, number: String, cause: Int = DisconnectCause.UNKNOWN) =
        ParcelableCall.ParcelableCallBuilder().setId("run").setState(state)
            .setHandle(Uri.fromParts("tel", number, null))
            .setCallDirection(Call.Details.DIRECTION_OUTGOING)
            .setDisconnectCause(DisconnectCause(cause))
            .setChildCallIds(emptyList()).setConferenceableCallIds(emptyList())
            .createParcelableCall()

    /**
     * Runs a two-member group and simulates Telecom reporting the first call dialing, active, then
     * disconnected after a Voicemail hang-up. Checks the reason appears in the run status, the
     * call history and the review tag until undone. A second run then shows a voicemail counts as
     * missed.
     */
    @Test
    fun hangUpReasonRidesOnTheRunCallUntilUndone() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        // Both are set before the service starts, since the first call is expected to be placed at
        // once, as waited for below.
        shadowOf(app.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage(app.packageName)
        CallHistory.clear(app)
        val g = Groups.create(app, "Reason choir", members = listOf(ann, bo),
            schedules = listOf(Schedule(id = 1, voice = false)))!!
        // create() then startCommand(0, 1) deliver the run intent as start id 1, as the system
        // would start the service.
        val run = Robolectric.buildService(CallSequenceService::class.java,
            ScheduleReceiver.runIntent(app, g.id, 1, "Manual")).create().startCommand(0, 1)
        // Index 0 is ann, the group's first member.
        waitFor { RunStatus.callStatusOf(app, 0) == "Call placed" }

        // Telecom binds the in-call service and reports the call as it goes.
        val inCall = Robolectric.buildService(ReminderInCallService::class.java).create()
        // Binding with the InCallService action returns the binder Telecom would hold; the stub
        // interface lets the test call it as Telecom does.
        val telecom = IInCallService.Stub.asInterface(inCall.get().onBind(Intent(InCallService.SERVICE_INTERFACE)))
        // The adapter answers every method with null, so the service's requests back to Telecom
        // have no effect.
        telecom.setInCallAdapter(Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(IInCallAdapter::class.java)) { _, _, _ -> null } as IInCallAdapter)
        /** [who]'s run call is answered, then hung up on the call screen as Voicemail. */
        fun voicemail(who: Groups.Contact) {
            // The same id "run" ties dialing, active and disconnected to one outgoing call.
            telecom.addCall(call(Call.STATE_DIALING, who.number))
            telecom.updateCall(call(Call.STATE_ACTIVE, who.number))
            // InCallService handles binder calls through a main-thread handler, so idling lets it
            // see the active state before the hang-up.
            idle()
            // The reason is recorded before the disconnect arrives, as a hang-up from the screen
            // would do.
            CallSequenceService.hangUpAs(app, HangUp.VOICEMAIL, who.number, who.name)
            // DisconnectCause.LOCAL marks the call as ended on this side.
            telecom.updateCall(call(Call.STATE_DISCONNECTED, who.number, DisconnectCause.LOCAL))
            idle()
        }
        voicemail(ann)

        // Expected text is the plain outcome with the voicemail reason attached by
        // HangUp.withReason.
        val tagged = HangUp.withReason("Answered, then ended", HangUp.VOICEMAIL)
        assertEquals(tagged, RunStatus.callStatusOf(app, 0))
        assertEquals(tagged, CallHistory.all(app).first().outcome)
        // The voicemail reason also tags ann as never answering in this group's review.
        assertEquals(Review.NEVER_ANSWERS, Review.tagOf(app, g.id, ann.number))

        // One undo strips the reason from all three places.
        CallSequenceService.undoLastReason(app)
        assertEquals("Answered, then ended", RunStatus.callStatusOf(app, 0))
        assertEquals("Answered, then ended", CallHistory.all(app).first().outcome)
        assertNull(Review.tagOf(app, g.id, ann.number))
        // Stops the first run before the second run starts.
        run.destroy()

        // A voicemail is no answer at the run's end: the redial offer lists that person.
        val solo = Groups.create(app, "Solo choir", members = listOf(bo),
            schedules = listOf(Schedule(id = 1, voice = false)))!!
        val again = Robolectric.buildService(CallSequenceService::class.java,
            ScheduleReceiver.runIntent(app, solo.id, 1, "Manual")).create().startCommand(0, 1)
        // Two outgoing calls in all, ann's and now bo's, so bo's call is under way.
        waitFor { shadowOf(app.getSystemService(TelecomManager::class.java)).allOutgoingCalls.size == 2 }
        voicemail(bo)
        // Waits until the run has ended: the missed list is set and the current group name is
        // cleared.
        waitFor { CallSequenceService.lastMissed != null && CallSequenceService.currentGroupName.isEmpty() }
        assertEquals(listOf(bo), CallSequenceService.lastMissed?.third)
        again.destroy()
        inCall.destroy()
    }

    @Test
    fun reachedDecidesWhoTheRollCallStillNeeds() {
        // Builds an outgoing call record; start defaults to 1000.
        fun out(who: Groups.Contact, outcome: String, start: Long = 1_000L) =
            CallHistory.Call(who.number, who.name, CallHistory.OUT, start, outcome = outcome)
        val cy = Groups.Contact("Cy", "+15550103")
        val di = Groups.Contact("Di", "+15550104")
        val ed = Groups.Contact("Ed", "+15550105")
        val calls = listOf(
            out(ann, "Answered · 0:40"),
            out(bo, HangUp.withReason("Answered, then ended", HangUp.VOICEMAIL)),
            out(cy, HangUp.withReason("Answered · 0:05", HangUp.WANTS_OFF)),
            out(di, "No answer"),
            out(ed, "Answered · 0:30", start = 10L),
        )
        // With 500 as the last argument, ann and cy count as reached: cy's answered call is tagged
        // wants-off, not voicemail. bo's voicemail and di's no-answer keep them listed. ed's
        // answered call started at 10, below 500, and ed stays listed too. The result keeps member
        // order.
        assertEquals(listOf(bo, di, ed), RollCall.notReached(listOf(ann, bo, cy, di, ed), calls, 500L))
    }

    /**
     * A scheduled fire posts a due notice whose Start action starts CallSequenceService for that
     * group and schedule; the run then clears the notice.
     */
    @Test
    fun dueRollCallNoticeStartsThatRun() {
        val g = Groups.create(app, "Due choir", members = listOf(ann), schedules = listOf(Schedule(id = 2)))!!
        Groups.setScheduled(app, g.id, true)
        // onReceive is called directly, as the alarm would deliver it, for schedule 2.
        ScheduleReceiver().onReceive(app, Intent(app, ScheduleReceiver::class.java)
            .putExtra(ScheduleReceiver.EXTRA_GROUP, g.id).putExtra(ScheduleReceiver.EXTRA_SCHEDULE, 2))
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notice id is derived from group and schedule, so it can be found and later checked
        // gone.
        val id = Notices.dueId(g.id, 2)
        // send() fires the action's PendingIntent, which Robolectric records as a started service
        // instead of running it.
        notices.getNotification(id).actions.first { it.title == "Start" }.actionIntent.send()

        val start = shadowOf(app).nextStartedService
        assertEquals(CallSequenceService::class.java.name, start.component!!.className)
        assertEquals(g.id, start.getIntExtra(ScheduleReceiver.EXTRA_GROUP, -1))
        assertEquals(2, start.getIntExtra(ScheduleReceiver.EXTRA_SCHEDULE, -1))
        // The run takes the notice it was started from down.
        val run = Robolectric.buildService(CallSequenceService::class.java, start).create().startCommand(0, 1)
        assertNull(notices.getNotification(id))
        // The run ends before its service does, so none of its work reaches the next test.
        waitFor { RunStatus.history(app).firstOrNull()?.group == g.name && CallSequenceService.currentGroupName.isEmpty() }
        run.destroy()
    }

    /**
     * Two phone-linked members: ann tied to key k1, and bo tied to k2 but marked edited. After a
     * scheduled fire, ann takes the contact's new name and number and a nonzero updated time,
     * while bo keeps his own.
     */
    @Test
    fun linkedMemberFollowsItsRenamedContactUnlessEdited() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // Contact names and numbers differ from the stored members', so a sync shows up as a
        // change.
        FakeContacts.rows = mapOf("k1" to ("Ann Lee" to "+15550111"), "k2" to ("Bo Ray" to "+15550122"))
        // The app's contacts queries, including those by lookup key, now reach FakeContacts.
        Robolectric.setupContentProvider(FakeContacts::class.java, ContactsContract.AUTHORITY)
        val g = Groups.create(app, "Linked choir", members = listOf(
            ann.copy(source = Groups.SOURCE_PHONE, ref = "k1"),
            bo.copy(source = Groups.SOURCE_PHONE, ref = "k2", edited = true),
        ))!!
        // Turns linking on; each member keeps the source and ref it was created with.
        Groups.setLinked(app, g.id, true)
        // A scheduled fire lets the linked sync run first.
        ScheduleReceiver().onReceive(app, Intent(app, ScheduleReceiver::class.java)
            .putExtra(ScheduleReceiver.EXTRA_GROUP, g.id))

        // Members come back in creation order, ann then bo.
        val (first, second) = Groups.get(app, g.id)!!.members
        assertEquals("Ann Lee" to "+15550111", first.name to first.number)
        assertTrue(first.updated > 0)
        assertEquals(bo.name to bo.number, second.name to second.number)
    }
}
