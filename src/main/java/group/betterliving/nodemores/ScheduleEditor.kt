package group.betterliving.nodemores

import android.widget.LinearLayout

// SKELETON: [Schedule editor] writes it.
/** Edits one schedule of a group in place on the Groups page; [close] goes back to the group. */
class ScheduleEditor(
    private val activity: MainActivity,
    private val groupId: Int,
    private val schedule: Schedule,
    private val close: () -> Unit,
) {
    fun build(root: LinearLayout) {}
}
