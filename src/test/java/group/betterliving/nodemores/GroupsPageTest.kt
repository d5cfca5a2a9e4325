/*
 * Drives the Groups page through MainActivity under Robolectric, the way a person would. It opens
 * the activity through the Screens rule, then finds things to tap in two places: the Android view
 * tree and the Compose semantics tree, each flattened into a list. It fills the AlertDialogs it
 * opens and checks the results in Groups, toasts, started services and scheduled alarms. Every
 * finder reads the activity field, so each test calls start() before using one.
 */
package group.betterliving.nodemores

import android.Manifest
import android.app.AlarmManager
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.provider.ContactsContract
import android.telecom.TelecomManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The Groups page, driven through MainActivity as a person would. */
@RunWith(RobolectricTestRunner::class)
class GroupsPageTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * Set by start(); every helper below that reads the activity needs start() to have run first.
     */
    private lateinit var activity: MainActivity
    @get:Rule val screens = Screens()

    /**
     * A pre-order walk of the view tree: a parent comes before its children, and children keep
     * their index order.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    /**
     * Ten 100 ms steps move the main looper's clock one second, so delayed posts within that
     * second run too.
     */
    private fun idle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    /** Idles the main looper until [done] holds, as work on other threads lands. */
    private fun await(done: () -> Boolean) {
        // Up to 200 rounds, each with one idle() and a 20 ms real sleep: about 4 s of wall time
        // and 200 s of looper time before it fails.
        repeat(200) { if (done()) return; idle(); Thread.sleep(20) }
        throw AssertionError("timed out")
    }

    /** The texts the Compose shell shows: tabs, run line, banners. */
    private fun shell(): List<String> {
        // The first RootForTest view is the Compose host. Its unmerged tree gives each Text node
        // on its own, so a tab's text is not joined with its neighbours'.
        val root = views(activity.window.decorView).first { it is RootForTest } as RootForTest
        return nodes(root.semanticsOwner.unmergedRootSemanticsNode)
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
    }

    /** The texts under PEOPLE on the Phone page, which the pager keeps built beside Groups. */
    private fun people(): List<String> {
        // PEOPLE is matched by its text; the rows of that page are the siblings after the heading
        // and all their descendants.
        val heading = views(activity.window.decorView).first { it is TextView && it.text == "PEOPLE" }
        val page = heading.parent as ViewGroup
        return (page.indexOfChild(heading) + 1 until page.childCount).flatMap { views(page.getChildAt(it)) }
            .filterIsInstance<TextView>().map { it.text.toString() }
    }

    /** Opens the activity on the Groups tab. */
    private fun start() {
        activity = screens.open()
        idle()
        // Taps the Compose node whose text is "Groups", that is, the Groups tab.
        compose { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "Groups" } == true }
    }

    /** Taps the Compose node that [match] finds. */
    private fun compose(match: (SemanticsNode) -> Boolean) {
        val view = views(activity.window.decorView).first { it is RootForTest }
        val node = nodes((view as RootForTest).semanticsOwner.unmergedRootSemanticsNode).first(match)
        // The centre is taken in the Compose root's coordinates, and the events go to that same
        // host view, so the positions line up.
        val c = node.boundsInRoot.center
        val t = SystemClock.uptimeMillis()
        // A down and an up at the same point, 50 ms apart, read as one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, c.x, c.y, 0))
        idle()
    }

    /** Taps the page action with this label. */
    private fun action(label: String) =
        compose { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true }

    /** The view on the Groups page showing exactly [text]. */
    private fun find(text: String): TextView {
        // Only the groups list, or a group's own screen tagged "group:…", is searched, so text on
        // the Phone page built beside it can't match.
        val page = views(activity.window.decorView).first {
            it.getTag(R.id.polaris_screen)?.toString()?.let { t -> t == "list" || t.startsWith("group:") } == true
        }
        return views(page).filterIsInstance<TextView>().first { it.text.toString() == text }
    }

    private fun click(text: String) {
        find(text).performClick()
        idle()
    }

    /** Fills the open dialog's fields in order and presses its main button. */
    private fun fill(vararg texts: String): AlertDialog {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // zip pairs fields with texts in order; fields past the last text, or texts past the last
        // field, are left out.
        views(dialog.window!!.decorView).filterIsInstance<EditText>().zip(texts).forEach { (e, t) -> e.setText(t) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return dialog
    }

    @Test
    fun newGroupAddByHandAndRunNow() {
        // The run history outlives earlier tests in this JVM.
        RunStatus.clear(app)
        start()
        action("New group")
        fill("Choir")
        val g = Groups.load(app).single()
        assertEquals("Choir", g.name)

        click("Add by hand")
        // The second entry is "(555) 1234" under another name. It is refused as the same number as
        // "555 1234", so the duplicate check goes by number, not by name or formatting.
        fill("Dee Fox", "555 1234")
        click("Add by hand")
        val dialog = fill("Bob", "(555) 1234")
        assertEquals("That number is already in the group.", ShadowToast.getTextOfLatestToast())
        // After the refusal the dialog stays open and the group keeps just its first member.
        assertTrue(dialog.isShowing)
        assertEquals(listOf("Dee Fox"), Groups.get(app, g.id)!!.members.map { it.name })
        // The Phone page lists the new member too.
        await { "Dee Fox" in people() }

        // The run is tried with CALL_PHONE granted and this app as the default dialer.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CALL_PHONE)
        shadowOf(app.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage(app.packageName)
        action("Run now")
        val started = shadowOf(activity.application).nextStartedService
        assertEquals(CallSequenceService::class.java.name, started.component!!.className)
        assertEquals(g.id, started.getIntExtra(ScheduleReceiver.EXTRA_GROUP, -1))
        assertEquals("Manual", started.getStringExtra("trigger"))
        // The screen stays in front: the run line follows the run, and its end reaches RUNS.
        val run = Robolectric.buildService(CallSequenceService::class.java, started).create().startCommand(0, 1)
        await { "Choir · 1 of 1" in shell() }
        CallSequenceService.stopRun()
        await { views(activity.window.decorView).any { it is TextView && it.text.endsWith("Manual · Stopped by you") } }
        assertTrue("Choir · 1 of 1" !in shell())
        // The run is marked stopped before the service clears its live state, so wait for that
        // before destroying it.
        await { CallSequenceService.currentGroupName.isEmpty() }
        run.destroy()
    }

    @Test
    fun chooseFromContactsAsksForThePermissionFirst() {
        // One fake contact, served under the real contacts authority.
        FakeContacts.rows = mapOf("k1" to ("Cy Lane" to "5550103"))
        Robolectric.setupContentProvider(FakeContacts::class.java, ContactsContract.AUTHORITY)
        val g = Groups.create(app, "Choir")!!
        start()
        (find("Choir").parent as View).performClick()
        idle()
        click("Choose from contacts")
        // The permission dialog is answered by hand: grant the permission, then feed the result
        // back to the activity.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), asked.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_CONTACTS)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()

        val picker = ShadowDialog.getLatestDialog().window!!.decorView
        val list = views(picker).filterIsInstance<ListView>().single()
        // Each adapter row is built and searched for the label, to find the index of the single
        // row that shows Cy Lane.
        val cy = (0 until list.adapter.count).single { i ->
            views(list.adapter.getView(i, null, list)).any { it is TextView && it.text == "Cy Lane" }
        }
        // Selects that row in the multi-choice list, then saves.
        list.performItemClick(null, cy, cy.toLong())
        views(picker).first { it is TextView && it.text == "Save members" }.performClick()
        idle()
        assertEquals(listOf("Cy Lane"), Groups.get(app, g.id)!!.members.map { it.name })
    }

    @Test
    fun newGroupAtThePlanLimitMakesNone() {
        var i = 0
        // Creates groups until Groups.create returns null at the plan limit. For example, with a
        // limit of 3, "Group 4" is the first to fail.
        while (Groups.create(app, "Group ${++i}") != null) Unit
        val before = Groups.load(app).size
        start()
        action("New group")
        val dialog = fill("One more")
        assertEquals("Your plan allows ${Limits.maxGroups(app)} groups.", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        assertEquals(before, Groups.load(app).size)
    }

    @Test
    fun deletingAGroupCancelsItsAlarms() {
        Groups.create(app, "Choir")
        start()
        (find("Choir").parent as View).performClick()
        idle()
        // Turning the schedule on sets exactly one alarm for the group.
        click("Scheduled: off")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        assertEquals(1, alarms.scheduledAlarms.size)

        click("Delete")
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(0, alarms.scheduledAlarms.size)
        assertTrue(Groups.load(app).isEmpty())
    }
}
