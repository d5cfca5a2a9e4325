package group.betterliving.nodemores

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * The app's notifications: the ongoing run notice, a due roll call, a failed run, a redial offer,
 * a ringing call, Focus mode and special days. Each kind keeps its own id, so one never replaces
 * another.
 */
object Notices {
    private const val CH_RUN = "run"
    private const val CH_ALERTS = "alerts"
    private const val CH_CALLS = "calls"
    private const val CH_FOCUS = "focus"

    // RUN is the run service's foreground notice and INCOMING the ringing call, which
    // ReminderInCallService cancels.
    const val RUN = 7
    private const val FAILED = 8
    const val INCOMING = 9
    private const val REDIAL = 10
    private const val FOCUS = 11
    // Per-day and per-schedule ids sit in ranges of their own, above the fixed ones.
    private const val SPECIAL_BASE = 10_000
    private const val DUE_BASE = 100_000

    private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    private fun manager(c: Context) = c.getSystemService(NotificationManager::class.java)

    /** The channels every notice goes to; safe to call again. */
    fun channels(c: Context) {
        // The calls channel makes no sound of its own: Ringer already rings.
        val calls = NotificationChannel(CH_CALLS, "Calls", NotificationManager.IMPORTANCE_HIGH)
            .apply { setSound(null, null) }
        manager(c).createNotificationChannels(listOf(
            NotificationChannel(CH_RUN, "Running calls", NotificationManager.IMPORTANCE_LOW),
            NotificationChannel(CH_ALERTS, "Reminders and results", NotificationManager.IMPORTANCE_HIGH),
            calls,
            // Focus mode kept a call quiet; its notice stays quiet too.
            NotificationChannel(CH_FOCUS, "Focus mode", NotificationManager.IMPORTANCE_LOW),
        ))
    }

    private fun builder(c: Context, channel: String, title: String, text: String) =
        Notification.Builder(c, channel).setSmallIcon(R.drawable.ic_t_phone_outgoing)
            .setContentTitle(title).setContentText(text)

    /** Posts [n] under [id]; the channels are made first, as a receiver may post before any
     *  screen or service did. */
    private fun post(c: Context, id: Int, n: Notification) {
        channels(c)
        manager(c).notify(id, n)
    }

    private fun open(c: Context, cls: Class<*>) = PendingIntent.getActivity(
        c, 0, Intent(c, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), FLAGS)

    /** A broadcast to ScheduleReceiver; [code] keeps notices of different schedules apart. */
    private fun receiver(c: Context, action: String, code: Int = 0, group: Int = -1, schedule: Int = 1) =
        PendingIntent.getBroadcast(c, code,
            Intent(c, ScheduleReceiver::class.java).setAction(action)
                .putExtra(ScheduleReceiver.EXTRA_GROUP, group)
                .putExtra(ScheduleReceiver.EXTRA_SCHEDULE, schedule),
            FLAGS)

    private fun action(label: String, pi: PendingIntent) =
        Notification.Action.Builder(null, label, pi).build()

    /** The ongoing notice of a run, with Skip and Stop; a roll call's opens the call screen. */
    fun run(c: Context, title: String, text: String, rollCall: Boolean): Notification =
        builder(c, CH_RUN, title, text).setOngoing(true).setOnlyAlertOnce(true)
            .setContentIntent(open(c, if (rollCall) CallActivity::class.java else MainActivity::class.java))
            .addAction(action("Skip", receiver(c, ScheduleReceiver.ACTION_SKIP)))
            .addAction(action("Stop", receiver(c, ScheduleReceiver.ACTION_STOP)))
            .build()

    /** Replace the run notice that startForeground put up. */
    fun update(c: Context, n: Notification) = post(c, RUN, n)

    /** Take a notice down; 0 means none. */
    fun cancel(c: Context, id: Int) {
        if (id != 0) manager(c).cancel(id)
    }

    /** A run could not go on. */
    fun runFailed(c: Context, group: String, reason: String) = post(c, FAILED,
        builder(c, CH_ALERTS, "Run failed · $group", reason).setAutoCancel(true)
            .setContentIntent(open(c, MainActivity::class.java)).build())

    /** The id of the due notice of one schedule of a group. */
    fun dueId(groupId: Int, scheduleId: Int): Int = DUE_BASE + groupId * 40 + scheduleId

    /** A roll call is due: Start runs it, Snooze asks again later, Skip lets this one go. */
    fun rollCallDue(c: Context, g: Groups.Group, s: Schedule) {
        val id = dueId(g.id, s.id)
        // The run cancels this notice through the "notice" extra once it starts.
        val start = PendingIntent.getForegroundService(c, id,
            ScheduleReceiver.runIntent(c, g.id, s.id, RunStatus.TRIGGER_SCHEDULED).putExtra("notice", id),
            FLAGS)
        post(c, id, builder(c, CH_ALERTS, "Roll call due · ${g.name}", s.title())
            .setContentIntent(open(c, MainActivity::class.java))
            .addAction(action("Start", start))
            .addAction(action("Snooze", receiver(c, ScheduleReceiver.ACTION_SNOOZE, id, g.id, s.id)))
            .addAction(action("Skip", receiver(c, ScheduleReceiver.ACTION_SKIP_DUE, id, g.id, s.id)))
            .build())
    }

    /** A roll call ended with people not reached: offer to call just them again. */
    fun redialOffer(c: Context, groupId: Int, scheduleId: Int, groupName: String, people: List<Groups.Contact>) {
        val redial = PendingIntent.getForegroundService(c, REDIAL,
            CallSequenceService.redialIntent(c, groupId, scheduleId, people).putExtra("notice", REDIAL),
            FLAGS)
        post(c, REDIAL, builder(c, CH_ALERTS, "${people.size} not reached · $groupName",
            people.joinToString(", ") { it.name.ifBlank { it.number } })
            .setContentIntent(open(c, MainActivity::class.java))
            .addAction(action("Redial", redial))
            .build())
    }

    /** A call is ringing. */
    fun incoming(c: Context, name: String, detail: String) = post(c, INCOMING,
        builder(c, CH_CALLS, name, detail).setOngoing(true).setCategory(Notification.CATEGORY_CALL)
            .setContentIntent(open(c, CallActivity::class.java))
            .addAction(action("Answer", receiver(c, ScheduleReceiver.ACTION_ANSWER)))
            .addAction(action("Decline", receiver(c, ScheduleReceiver.ACTION_DECLINE)))
            .build())

    /** Focus mode held a call back. */
    fun focus(c: Context, title: String, detail: String) = post(c, FOCUS,
        builder(c, CH_FOCUS, title, detail).setAutoCancel(true)
            .setContentIntent(open(c, MainActivity::class.java)).build())

    /** A special day's reminder, one per day. */
    fun specialDay(c: Context, id: Int, title: String, text: String) = post(c, SPECIAL_BASE + id,
        builder(c, CH_ALERTS, title, text).setAutoCancel(true)
            .setContentIntent(open(c, MainActivity::class.java)).build())
}
