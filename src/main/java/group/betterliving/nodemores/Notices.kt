package group.betterliving.nodemores

import android.app.Notification
import android.content.Context

// SKELETON: signatures only, to be written for real by [Parts].
object Notices {
    fun channels(c: Context) {}
    fun run(c: Context, title: String, text: String, rollCall: Boolean): Notification = Notification.Builder(c, "run").setContentTitle(title).setContentText(text).setSmallIcon(android.R.drawable.sym_action_call).build()
    fun update(c: Context, n: Notification) {}
    fun cancel(c: Context, id: Int) {}
    fun runFailed(c: Context, group: String, reason: String) {}
    fun dueId(groupId: Int, scheduleId: Int): Int = 0
    fun rollCallDue(c: Context, g: Groups.Group, s: Schedule) {}
    fun redialOffer(c: Context, groupId: Int, scheduleId: Int, groupName: String, people: List<Groups.Contact>) {}
    fun incoming(c: Context, name: String, detail: String) {}
    fun focus(c: Context, title: String, detail: String) {}
    fun specialDay(c: Context, id: Int, title: String, text: String) {}
}
