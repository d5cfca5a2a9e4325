/*
 * Drives MainActivity under Robolectric and checks what a user sees. It covers a stored call shown
 * under the matching group member's name, a one-time copy of the phone's call log, and the keypad
 * dialog placing a call or opening prefilled for a tel: link. Each test opens the activity through
 * the Screens rule, which tears down every activity opened during that test. Widgets are found by
 * walking the view tree and the Compose semantics tree. Work finishing on other threads is waited
 * for with await, which alternates looper idling with short real sleeps until a condition holds.
 */
package group.betterliving.nodemores

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.CallLog
import android.telecom.TelecomManager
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
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Robolectric simulates the Android framework, the main looper and system services on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Application context that CallHistory, Groups, PhoneIndex and the permission shadow calls
     * below read and write.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Closes every activity a test opens once that test ends; see Screens.
     */
    @get:Rule val screens = Screens()

    /**
     * Depth-first, pre-order list of a view and all its descendants, so callers can search the
     * whole window with first or filterIsInstance; a leaf yields just itself.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Includes EditText and Button views too, since both extend TextView.
     */
    private fun texts(v: View) = views(v).filterIsInstance<TextView>()

    /**
     * Same pre-order walk over Compose semantics nodes; starting from the unmerged root keeps each
     * composable's own text and content description on its own node.
     */
    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    /**
     * Advances the main looper's fake clock 50 ms five times, 250 ms in all, running each task and
     * delayed message as it comes due.
     */
    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    /** Idles the main looper until [done] holds, as work on other threads lands. */
    private fun await(done: () -> Boolean) {
        // The condition is checked before each round, so an already-true condition returns without
        // idling. The real sleep lets background threads post their results, which idling the
        // looper alone can't make happen. 200 rounds allow about 4 s of real sleep and 50 s of
        // looper time.
        repeat(200) { if (done()) return; idle(); Thread.sleep(20) }
        throw AssertionError("timed out")
    }

    /**
     * Idling after setup lets first frames and posted work run before the test inspects any view.
     */
    private fun start(intent: Intent? = null): Activity {
        val a = screens.open(intent)
        idle()
        return a
    }

    /**
     * Seeds a member Ana Lima with number 5550100 and an answered incoming call from that number a
     * minute ago, then checks two things: the Compose shell shows every tab label, and the call's
     * row shows the member's name beside its detail line.
     */
    @Test
    fun showsTheTabsAndAStoredCallUnderTheContactsName() {
        // Empties stored calls so the one added below is the only row.
        CallHistory.clear(app)
        val g = Groups.create(app, "Choir")!!
        Groups.addMember(app, g.id, "Ana Lima", "5550100")
        // The outcome text given here is what the row's detail line is matched by below, after the
        // "Incoming · " prefix.
        CallHistory.add(app, CallHistory.Call("5550100", "", CallHistory.IN,
            System.currentTimeMillis() - 60_000, talk = 65, outcome = "Answered · 1:05"))
        // The index is process-wide: rebuild it from this test's data.
        PhoneIndex.refresh(app, 0L)
        // The index refresh finishes asynchronously. Opening the screen before the number resolves
        // to a person could build the row without the name.
        await { PhoneIndex.now(app).person("5550100") != null }
        val a = start()
        // The Compose host is the first view implementing RootForTest; its semantics owner exposes
        // text without a Compose test rule.
        val root = views(a.window.decorView).first { it is RootForTest } as RootForTest
        // Flattens every Text semantics value of every node into plain strings, so tab labels are
        // found wherever they sit.
        val labels = nodes(root.semanticsOwner.unmergedRootSemanticsNode)
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
        // The labels are the failure message, so a miss prints what was found.
        assertTrue(labels.toString(), labels.containsAll(Polaris.TABS))
        // The name is read as the first child of the detail line's parent.
        val line = texts(a.window.decorView).first { it.text.startsWith("Incoming · Answered · 1:05") }
        assertEquals("Ana Lima", ((line.parent as ViewGroup).getChildAt(0) as TextView).text.toString())
    }

    /**
     * Registers a fake call log holding one call, copies it through the on-screen button, and
     * checks the copy happens once.
     */
    @Test
    fun copiesThePhonesCallLogOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        // Queries to the call log authority now reach FakeCallLog for this test.
        Robolectric.setupContentProvider(FakeCallLog::class.java, CallLog.AUTHORITY)
        CallHistory.clear(app)
        val a = start()
        texts(a.window.decorView).first { it.text == "Copy the phone's call log" }.performClick()
        // Requires both the stored flag and the button's removal, so the UI has reacted before the
        // checks run.
        await { CallHistory.phoneLogCopied(app) && texts(a.window.decorView).none { it.text == "Copy the phone's call log" } }
        // Only the fake's single row, number 5550123, was stored.
        assertEquals(listOf("5550123"), CallHistory.all(app).map { it.number })
        // A direct second copy returns 0 and the store still holds one call.
        assertEquals(0, CallHistory.copyPhoneLog(app))
        assertEquals(1, CallHistory.all(app).size)
    }

    /**
     * Taps Keypad with raw touch events, types a number and checks Telecom recorded an outgoing
     * call to it. Then opens the activity with a tel: VIEW intent and checks the keypad dialog is
     * prefilled.
     */
    @Test
    fun keypadPlacesACallToTheTypedNumberAndOpensForTelLinks() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        val a = start()
        val compose = views(a.window.decorView).first { it is RootForTest }
        // The keypad control is found by a content description containing "Keypad".
        val key = nodes((compose as RootForTest).semanticsOwner.unmergedRootSemanticsNode)
            .first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("Keypad") == true }
        // The node's center in root coordinates is used directly as the host view's touch point.
        val c = key.boundsInRoot.center
        val t = SystemClock.uptimeMillis()
        // A DOWN and an UP 50 ms later at the same point form a tap; a semantics node has no
        // performClick.
        compose.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y, 0))
        compose.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, c.x, c.y, 0))
        idle()
        // The keypad shows as a dialog, and ShadowDialog tracks the latest one shown.
        val pad = ShadowDialog.getLatestDialog().window!!.decorView
        // single() also asserts the dialog has exactly one text field.
        views(pad).filterIsInstance<EditText>().single().setText("5550199")
        texts(pad).first { it.text == "Call" }.performClick()
        val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
        // The recorded address is a tel: Uri whose scheme-specific part is the bare number.
        assertEquals("5550199", telecom.lastOutgoingCall.address.schemeSpecificPart)

        // A second activity, opened by the link, should show the keypad dialog with 5550177 filled
        // in; the rule closes both activities afterwards.
        start(Intent(Intent.ACTION_VIEW, Uri.parse("tel:5550177")))
        val link = ShadowDialog.getLatestDialog().window!!.decorView
        assertEquals("5550177", views(link).filterIsInstance<EditText>().single().text.toString())
    }

    /** The phone's call log, holding one answered incoming call from a minute ago. */
    class FakeCallLog : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores projection, selection, arguments and sort. Every query gets the same one row
         * with number, cached name, type, date and duration columns.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                           args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE,
                CallLog.Calls.DATE, CallLog.Calls.DURATION)).apply {
                // The date is computed at query time, one minute back; duration is in seconds, as
                // CallLog.Calls.DURATION defines.
                addRow(arrayOf<Any>("5550123", "Ben", CallLog.Calls.INCOMING_TYPE,
                    System.currentTimeMillis() - 60_000, 30))
            }
        /**
         * Read-only: inserts, deletes and updates change nothing and report no rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}

/** Opens MainActivity for a test and closes it after, so no page of it hears the next test's changes. */
class Screens : ExternalResource() {
    /**
     * Every controller opened during the test, in order, so after() can close them all, including
     * a second activity opened mid-test.
     */
    private val opened = mutableListOf<ActivityController<MainActivity>>()

    /**
     * setup() takes the activity through create, start, resume and visible before it is returned.
     */
    fun open(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { opened += it }.get()

    /**
     * ExternalResource runs this after each test, whether the test passed or failed.
     */
    override fun after() {
        // Each activity is paused, stopped and destroyed, in lifecycle order.
        opened.forEach { it.pause().stop().destroy() }
        // Compose's frame dispatch waits on the main looper: let it run before the next test resets that looper.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
