package group.betterliving.nodemores

import android.widget.LinearLayout

// SKELETON: [More page] writes it.
/** The More page; [changed] rebuilds every page (an import or a sync may change them all). */
class MorePage(private val activity: MainActivity, private val changed: () -> Unit) {
    fun build(root: LinearLayout) {}
}
