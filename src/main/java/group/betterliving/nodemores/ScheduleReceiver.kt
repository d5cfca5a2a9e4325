package group.betterliving.nodemores

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.Calendar

/** Fires when a schedule comes due: starts its run or reminder and re-arms the next
 *  scheduled time. Also handles the notification and call-alert actions. */
class ScheduleReceiver : BroadcastReceiver() {

    companion object {
        const val EXTRA_GROUP = "group"
        const val EXTRA_SCHEDULE = "schedule"
        const val ACTION_SKIP = "group.betterliving.nodemores.SKIP"
        const val ACTION_STOP = "group.betterliving.nodemores.STOP"
        /** Reminder-only due notification for a schedule. */
        const val ACTION_DUE = "group.betterliving.nodemores.DUE"
        const val ACTION_SNOOZE = "group.betterliving.nodemores.SNOOZE"
        const val ACTION_SKIP_DUE = "group.betterliving.nodemores.SKIP_DUE"
        /** Decline the ringing call alert. */
        const val ACTION_DECLINE = "group.betterliving.nodemores.DECLINE"
        /** Answer the ringing call alert. */
        const val ACTION_ANSWER = "group.betterliving.nodemores.ANSWER"
        /** Snooze length, in minutes. */
        const val SNOOZE_MINUTES = 10
        const val ACTION_SPECIAL = "group.betterliving.nodemores.SPECIAL"

        /** Request-code base for schedule alarms: 1000 + groupId*40 + scheduleId. */
        private const val REQUEST_BASE = 1000
        private const val LEGACY_REQUEST = 100
        private const val SPECIAL_REQUEST = 900
        private const val SNOOZE_BASE = 500_000

        private fun prefs(c: Context) =
            c.getSharedPreferences("roomphones", Context.MODE_PRIVATE)
        /** "groupId_scheduleId" key for the per-schedule rota-host / next-fire records. */
        private fun key(groupId: Int, scheduleId: Int) = "${groupId}_$scheduleId"

        /**
         * Request code is 1000 + groupId*40 + scheduleId, so group 2, schedule 3 gets 1083. Codes
         * stay distinct per pair only while scheduleId is between 0 and 39. Extras don't count
         * when Android matches PendingIntents, so this code alone lets cancel() find the armed
         * alarm.
         */
        private fun pending(context: Context, groupId: Int, scheduleId: Int) = PendingIntent.getBroadcast(
            context, REQUEST_BASE + groupId * 40 + scheduleId,
            Intent(context, ScheduleReceiver::class.java)
                .putExtra(EXTRA_GROUP, groupId).putExtra(EXTRA_SCHEDULE, scheduleId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        /** Start intent for one schedule of a group; [trigger] labels what started the run. */
        fun runIntent(c: Context, groupId: Int, scheduleId: Int, trigger: String): Intent {
            return Intent(c, CallSequenceService::class.java)
                .putExtra(EXTRA_GROUP, groupId).putExtra(EXTRA_SCHEDULE, scheduleId)
                .putExtra("trigger", trigger)
        }

        fun canSchedule(context: Context): Boolean {
            // Before Android 12 (S), exact alarms need no permission.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            return am.canScheduleExactAlarms()
        }

        /** Next fire time for a schedule: the next rota entry for a rota schedule,
         *  the repeat's next clock time otherwise. */
        fun nextTime(group: Groups.Group, s: Schedule, now: Long = System.currentTimeMillis()): Long? =
            if (s.mode == "rota") nextRota(s, now)?.first
            else s.repeat.next(LocalDateTime.ofInstant(
                Instant.ofEpochMilli(now), ZoneId.systemDefault()),
                LocalTime.of(s.hour, s.minute), s.runs)
                ?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()

        /** Arm a schedule's next alarm (clears it, and its record, when it's off — or spent).
         *  Records the next fire time. */
        fun scheduleNext(context: Context, group: Groups.Group, s: Schedule): Long {
            if (!group.scheduled || !s.on) {
                cancel(context, group.id, s.id)
                return 0L
            }
            // A rota schedule follows its rota entries rather than the repeat; record the
            // chosen host and time too.
            val rotaNext = if (s.mode == "rota") nextRota(s) else null
            // For a rota schedule the pair from nextRota is used directly, because its entry is
            // also recorded below. No rota entry within the week cancels the alarm.
            val next = rotaNext?.first ?: if (s.mode == "rota") null
                else nextTime(group, s)
            if (next == null) { cancel(context, group.id, s.id); return 0L }
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, next, pending(context, group.id, s.id))
            // The recorded time is what nextAt() and nextOf() report, so it is written after the
            // alarm is set.
            val edit = prefs(context).edit().putLong(NEXT_AT + key(group.id, s.id), next)
            rotaNext?.second?.let {
                edit.putString(ROTA_HOST + key(group.id, s.id), it.host)
                    .putString(ROTA_TIME + key(group.id, s.id), it.time)
            }
            edit.apply()
            return next
        }

        /** Arm every schedule of a group; returns the soonest armed fire time, or 0. */
        fun scheduleGroup(context: Context, group: Groups.Group): Long =
            group.schedules.map { scheduleNext(context, group, it) }.filter { it > 0 }.minOrNull() ?: 0L

        private const val NEXT_AT = "next_at_"
        private const val ROTA_HOST = "rota_host_"
        private const val ROTA_TIME = "rota_time_"

        /** The soonest upcoming rota fire (epoch ms) and its rota entry, looking up to a
         *  week ahead; null when none falls in that span. */
        fun nextRota(s: Schedule, now: Long = System.currentTimeMillis()):
            Pair<Long, Groups.RotaDay>? {
            // Offsets 0..7 span eight days, so today's weekday is checked again a week on if all
            // of today's entries have passed.
            for (offset in 0..7) {
                val c = Calendar.getInstance().apply {
                    timeInMillis = now; add(Calendar.DAY_OF_YEAR, offset)
                }
                // Calendar numbers Sunday as 1 and Monday as 2. Monday maps to (2+5)%7+1 = 1 and
                // Sunday to (1+5)%7+1 = 7, which matches the rota's day numbering.
                val day = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1   // Sun=1 → Mon=1..Sun=7
                val entries = s.rota.filter { it.day == day }
                    .sortedWith(compareBy({ it.hour }, { it.minute }))
                for (e in entries) {
                    c.set(Calendar.HOUR_OF_DAY, e.hour); c.set(Calendar.MINUTE, e.minute)
                    c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
                    // The remind offset moves the fire earlier than the entry's time.
                    val fire = c.timeInMillis - s.remindBefore * 60_000L
                    // An entry at 09:00 with remindBefore 15 fires at 08:45. If that is not after
                    // now, the next entry or day is tried.
                    if (fire > now) return fire to e
                }
            }
            return null
        }

        fun cancel(context: Context, groupId: Int, scheduleId: Int) {
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
                .cancel(pending(context, groupId, scheduleId))
            // Only the next-fire record is removed here. A missing record makes nextAt() return
            // null.
            prefs(context).edit().remove(NEXT_AT + key(groupId, scheduleId)).apply()
        }

        /** Cancel every schedule of a group. */
        fun cancelGroup(context: Context, group: Groups.Group) {
            group.schedules.forEach { cancel(context, group.id, it.id) }
        }

        /** The next fire time of a schedule as last armed, or null when it isn't scheduled
         *  or has already passed. */
        fun nextAt(context: Context, groupId: Int, scheduleId: Int): Long? =
            prefs(context).getLong(NEXT_AT + key(groupId, scheduleId), 0L)
                .takeIf { it > System.currentTimeMillis() }

        /** The group's soonest upcoming scheduled run across its schedules, with the
         *  (Schedule, time) it came from; null when nothing's scheduled. */
        fun nextOf(context: Context, group: Groups.Group): Pair<Schedule, Long>? =
            group.schedules.mapNotNull { s -> nextAt(context, group.id, s.id)?.let { s to it } }
                .minByOrNull { it.second }

        fun rearmAll(context: Context) {
            // Without exact-alarm permission nothing is re-armed, and the migration below waits
            // for a later call.
            if (!canSchedule(context)) return
            // One-time migration from the group-keyed alarm scheme.
            if (!prefs(context).getBoolean("alarms_v2", false)) {
                val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                Groups.load(context).forEach { g ->
                    am.cancel(PendingIntent.getBroadcast(context, REQUEST_BASE + g.id,
                        Intent(context, ScheduleReceiver::class.java).putExtra(EXTRA_GROUP, g.id),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                }
                prefs(context).edit().putBoolean("alarms_v2", true).apply()
            }
            // Every enabled schedule is armed again, even one with a future record: a reboot or a
            // force-stop drops the alarms but not the records.
            Groups.load(context).filter { it.scheduled }
                .forEach { g -> g.schedules.filter { it.on }
                    .forEach { scheduleNext(context, g, it) } }
            // Re-arm the Special Days alarm too.
            SpecialDays.arm(context)
        }

        /** Set (or cancel, when [at] is null) the next Special Days notice. */
        fun armSpecial(context: Context, at: Long?) {
            val pi = PendingIntent.getBroadcast(context, SPECIAL_REQUEST,
                Intent(context, ScheduleReceiver::class.java).setAction(ACTION_SPECIAL),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Without exact-alarm permission this falls back to an inexact alarm rather than
            // skipping the notice.
            if (at == null) am.cancel(pi)
            else if (canSchedule(context)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        }

        /** Remove the old single legacy alarm. */
        fun cancelLegacy(context: Context) {
            val pi = PendingIntent.getBroadcast(context, LEGACY_REQUEST,
                Intent(context, ScheduleReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pi)
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        val groupId = intent?.getIntExtra(EXTRA_GROUP, -1) ?: -1
        // An intent carrying only the group extra is handled as schedule 1.
        val scheduleId = intent?.getIntExtra(EXTRA_SCHEDULE, 1) ?: 1
        // Schedule alarms carry no action, so they match none of these branches and fall through
        // to the scheduled-fire path.
        when (intent?.action) {
            ACTION_SKIP -> { CallSequenceService.skipCurrent(); return }
            ACTION_STOP -> { CallSequenceService.stopRun(); return }
            ACTION_DECLINE -> { ReminderInCallService.declineRinging(); return }
            ACTION_ANSWER -> { ReminderInCallService.answerRinging(); return }
            ACTION_DUE -> {
                // Reminder-only: shows the roll-call notice, never places calls.
                val g = Groups.get(context, groupId) ?: return
                val s = g.schedule(scheduleId) ?: return
                if (runsHere(context, g)) Notices.rollCallDue(context, g, s)
                return
            }
            ACTION_SNOOZE -> {
                // Clear the reminder, then re-remind after the snooze.
                Notices.cancel(context, Notices.dueId(groupId, scheduleId))
                snooze(context, groupId, scheduleId)
                return
            }
            ACTION_SKIP_DUE -> {
                Notices.cancel(context, Notices.dueId(groupId, scheduleId))
                return
            }
            ACTION_SPECIAL -> { SpecialDays.onAlarm(context); return }
        }
        // A scheduled fire lets the linked sync run first when it's due.
        LinkedSync.phoneIfDue(context)
        val g = Groups.get(context, groupId) ?: return
        val s = g.schedule(scheduleId) ?: return
        if (!g.scheduled || !s.on) return

        // A skipped fire places no call and does not count as a run, but the next time is still
        // armed below.
        if (s.skipNext) {
            // Consume the one-shot skip, then line up the next run.
            Groups.putSchedule(context, groupId, s.copy(skipNext = false))
        } else if (runsHere(context, g)) {
            if (s.mode == "rota") {
                // Rota schedules ring the recorded host instead of the whole list.
                remindHost(context, g, s)
            } else if (s.isRollCall()) {
                Notices.rollCallDue(context, g, s)
            } else {
                context.startForegroundService(runIntent(context, g.id, s.id, "Scheduled"))
            }
            // Count this run against a run-limited schedule.
            if (s.repeat.count > 0) Groups.putSchedule(context, groupId, s.copy(runs = s.runs + 1))
        }
        // The group is re-read because the writes above replaced the stored schedule. Re-arming
        // with the old copy would reuse the stale skipNext and runs values.
        val fresh = Groups.get(context, groupId)
        val freshSchedule = fresh?.schedule(scheduleId)
        // Re-arming happens even when this phone didn't run the schedule, so each fire lines up
        // the next one.
        if (canSchedule(context) && fresh != null && freshSchedule != null)
            scheduleNext(context, fresh, freshSchedule)
    }

    /** Start a call run to the rota's recorded host for this schedule. */
    private fun remindHost(context: Context, g: Groups.Group, s: Schedule) {
        val key = key(g.id, s.id)
        // With no recorded host nothing is rung. The recorded time falls back to the schedule's
        // own time.
        val host = prefs(context).getString(ROTA_HOST + key, null) ?: return
        val at = prefs(context).getString(ROTA_TIME + key, s.time) ?: s.time
        // Find the host among the group's members.
        val contact = g.members.firstOrNull {
            Groups.normalize(it.number) == Groups.normalize(host)
        } ?: return
        context.startForegroundService(CallSequenceService.peopleIntent(
            context, g.id, s.id, listOf(contact), "Rota", at))
    }

    private fun snooze(context: Context, groupId: Int, scheduleId: Int) {
        // A separate base of 500000 keeps the snooze from replacing the schedule's own alarm. The
        // DUE action makes it return as a reminder notice only.
        val pi = PendingIntent.getBroadcast(context, SNOOZE_BASE + groupId * 40 + scheduleId,
            Intent(context, ScheduleReceiver::class.java).setAction(ACTION_DUE)
                .putExtra(EXTRA_GROUP, groupId).putExtra(EXTRA_SCHEDULE, scheduleId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // 10 minutes is 600000 ms from now.
        val at = System.currentTimeMillis() + SNOOZE_MINUTES * 60_000L
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (canSchedule(context)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
    }

    /** A schedule runs here when its group is active and this is the calling phone. */
    private fun runsHere(context: Context, g: Groups.Group) =
        Groups.isActive(context, g.id) && Account.isCallingPhone(context)
}
