/*
 * Checks the More page of MainActivity: exporting groups to a file and importing them back,
 * refusing a file that is no export, copying a run profile, and turning usage reports off. Each
 * test opens the activity through Screens and switches to page 2. Controls are found among the
 * TextViews under the parent of the "ACCOUNT" heading. A file choice is simulated by taking the
 * activity the page started for a result and answering it with RESULT_OK and a file: Uri.
 */
package group.betterliving.nodemores

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MorePageTest {
    @get:Rule val screens = Screens()

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Five 100 ms steps of the main looper's fake clock, running whatever comes due.
     */
    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    private fun open(): MainActivity {
        val a = screens.open()
        // Page 2 is the one that holds the "ACCOUNT" heading that page() looks for.
        a.showPage(2)
        idle()
        return a
    }

    /** The More page's texts in order, from its first heading on. */
    private fun page(a: MainActivity): List<TextView> {
        // The heading's parent holds the whole page, so its TextViews come back in layout order.
        // first throws if the heading isn't shown.
        val root = views(a.window.decorView).first { it is TextView && it.text == "ACCOUNT" }.parent as ViewGroup
        return views(root).filterIsInstance<TextView>()
    }

    /** Clicks the first [text] on the More page that comes after [after]. */
    private fun click(a: MainActivity, text: String, after: String = "ACCOUNT") {
        val texts = page(a)
        // If [after] is absent, indexOfFirst gives -1 and drop throws, failing the test.
        val from = texts.indexOfFirst { it.text.toString() == after }
        // Searching from [after] picks the [text] that follows it, such as the Copy button under
        // "Quick (yours)" rather than an earlier Copy.
        texts.drop(from).first { it.text.toString() == text }.performClick()
        idle()
    }

    /** Answers the document picker the page just opened with [file]. */
    private fun pick(a: MainActivity, file: File) {
        // The click just made must have started an activity for result; this takes the next one
        // the shadow recorded.
        val started = shadowOf(a).nextStartedActivityForResult
        // Delivers the result to the activity as if the picker returned the file.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    /**
     * Exports one group, empties storage, imports the file back and expects identical stored text.
     * Then imports a handwritten file whose members list mixes a bare string and an object.
     */
    @Test
    fun exportThenImportRoundTripsTheGroups() {
        val a = open()
        Groups.create(a, "Choir", members = listOf(Groups.Contact("Ann", "+441234567890")))
        // The raw stored text is compared whole, so field order and formatting must survive the
        // round trip.
        val before = Groups.raw(a)
        val file = File(a.filesDir, "export.json")
        click(a, "Export")
        pick(a, file)
        assertEquals("Exported.", ShadowToast.getTextOfLatestToast())
        assertTrue(file.readText().contains("Choir"))
        // An empty JSON array clears all groups, so only the import can restore them.
        Groups.replaceRaw(a, "[]")
        click(a, "Import")
        pick(a, file)
        assertEquals(before, Groups.raw(a))
        assertEquals("Imported.", ShadowToast.getTextOfLatestToast())

        // A member entry that is no object costs that entry alone, not every group at the next edit.
        file.writeText("""{"groups": [{"id": 1, "name": "Choir", "members": ["Ann", {"name": "Bob", "number": "5551002"}]}]}""")
        click(a, "Import")
        pick(a, file)
        Groups.create(a, "Band")
        // Choir keeps only Bob because "Ann" is a string, not an object, and the new Band follows
        // it with no members.
        assertEquals(listOf("Choir" to listOf("Bob"), "Band" to emptyList()), Groups.load(a).map { g -> g.name to g.members.map { it.name } })
    }

    /**
     * A JSON file without a groups key leaves the stored text unchanged, and the toast says "not
     * an export".
     */
    @Test
    fun importOfWhatIsNoExportIsRefusedAndChangesNothing() {
        val a = open()
        Groups.create(a, "Choir")
        val before = Groups.raw(a)
        val file = File(a.filesDir, "notes.json").apply { writeText("""{"notes": ["buy milk"]}""") }
        click(a, "Import")
        pick(a, file)
        assertEquals(before, Groups.raw(a))
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not an export"))
    }

    @Test
    fun aCopiedRunProfileIsTheUsersAndSurvivesARestart() {
        val c = RuntimeEnvironment.getApplication()
        // Seeds a profile straight into the "roomphones" preferences before the activity opens, so
        // the page lists it as "Quick (yours)".
        c.getSharedPreferences("roomphones", Context.MODE_PRIVATE).edit()
            .putString("run_profiles_mine", """[{"id":"mine-1","name":"Quick","ringSeconds":15,"pauseSeconds":3}]""")
            .apply()
        val a = open()
        // [after] scopes the click to the Copy control of that profile.
        click(a, "Copy", after = "Quick (yours)")
        // single() fails unless exactly one other user profile exists, which is the copy.
        val copy = RunProfiles.mine(c).single { it.id != "mine-1" }
        assertEquals("Quick (copy)", copy.name)
        // copiedFrom holds the source profile's id.
        assertEquals("mine-1", copy.copiedFrom)
        assertEquals(15, copy.ringSeconds)
        // A new activity reads the profiles back from storage.
        val again = open()
        // The copy's label carries both " (copy)" in its name and the " (yours)" suffix.
        assertTrue(page(again).any { it.text == "Quick (copy) (yours)" })
    }

    @Test
    fun usageOffStopsEvents() {
        // Reports start on; one tap turns them off in storage and relabels the toggle.
        val a = open()
        click(a, "Usage reports: on")
        assertFalse(Usage.isOn(a))
        assertTrue(page(a).any { it.text == "Usage reports: off" })
    }
}
