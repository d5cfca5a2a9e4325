/*
 * Builds the Home tab's rows from the group directory and the run history. nextUp searches
 * scheduled, active groups for the nearest enabled roll call and the nearest rota slot, so it
 * returns zero to two rows. needsYou lists problems: people a finished call run did not reach,
 * rota days without a host, and failed runs from the last 24 hours. Both take a now timestamp that
 * defaults to the system clock, and the badges and the 24-hour window are measured against it.
 * day, time and inTime format the text, and each Line carries a tab index plus group and schedule
 * ids, which are -1 when absent.
 */
package group.betterliving.nodemores

import android.content.Context
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale

/**
 * Cross-group answers for the Home tab: what's coming up, and what needs you.
 */
object Home {

    // Feature toggles.
    const val PATREON_PAY = true
    const val SPECIAL_DAYS_ON = false
    const val SMS_ON = false
    const val GOOGLE_CONTACTS_ON = false

    /**
     * Tab indices stored in Line.tab.
     */
    const val TAB_HOME = 0
    const val TAB_PHONE = 1
    const val TAB_GROUPS = 2
    const val TAB_SETTINGS = 3
    const val TAB_SPECIAL = 4

    // Remote flags: a plan can turn either section off.
    fun showsNextUp(c: Context) = !Remote.featureOff(c, "home.next_up")
    /**
     * Each section shows unless Remote reports its flag as off.
     */
    fun showsNeedsYou(c: Context) = !Remote.featureOff(c, "home.needs_you")

    /**
     * 24 × 3,600,000 = 86,400,000 ms, the window needsYou uses for recent failed runs.
     */
    private const val RECENT_MS = 24 * 3_600_000L

    // At most one roll call row and one rota row.
    fun nextUp(c: Context, now: Long = System.currentTimeMillis()): List<Line> {
        // Both searches use only this list, so a group that is not active adds no row even when
        // its schedules are on.
        val scheduled = Groups.load(c).filter { it.scheduled && Groups.isActive(c, it.id) }
        val out = mutableListOf<Line>()

        // The nearest roll call among all scheduled groups. A tie goes to the
        // earlier group in directory order.
        val nextCall = scheduled.flatMap { g ->
            g.schedules.filter { it.on && it.mode != "rota" }
                .mapNotNull { s -> ScheduleReceiver.nextAt(c, g.id, s.id)?.let { Triple(g, s, it) } }
        }.minByOrNull { it.third }
        // A schedule is dropped when nextAt returns null, so no row is added if no schedule has a
        // next time.
        if (nextCall != null) {
            val (g, s, at) = nextCall
            out += Line(
                kind = Home.KIND_ROLL_CALL,
                title = g.name + ", " + day(at) + " " + time(at),
                detail = people(Groups.toCall(c, g, s).size) + " · " + Schedule.modeLabel(s.mode),
                badge = inTime(at - now),
                tab = Home.TAB_GROUPS, groupId = g.id, scheduleId = s.id,
            )
        }

        // The nearest rota slot, however far out it is.
        val nextRota = scheduled.flatMap { g ->
            g.schedules.filter { it.on && it.mode == "rota" }
                .mapNotNull { s -> ScheduleReceiver.nextRota(s, now)?.let { Triple(g, s, it) } }
        }.minByOrNull { it.third.first }
        // minByOrNull keeps the first of equal slots, which follows group order and then schedule
        // order.
        if (nextRota != null) {
            val (g, s, slot) = nextRota
            val (at, day) = slot
            // The slot time plus remindBefore minutes: a remindBefore of 15 adds 900,000 ms. The
            // title's day and the badge use this value, while the clock text comes from the rota
            // day.
            val reminder = at + s.remindBefore * 60_000L
            val host = if (day.host.isBlank()) "No host yet" else "Host " + hostName(g, day.host)
            out += Line(
                kind = Home.KIND_ROTA,
                title = "$host, ${Home.day(reminder)} ${day.time}",
                detail = g.name + " · reminder " +
                    if (s.remindBefore == 0) "on time" else "${s.remindBefore} min before",
                badge = inTime(reminder - now),
                tab = Home.TAB_GROUPS, groupId = g.id, scheduleId = s.id,
            )
        }

        return out
    }

    fun needsYou(c: Context, now: Long = System.currentTimeMillis()): List<Line> {
        val groups = Groups.load(c)
        val runs = RunStatus.history(c)
        val out = mutableListOf<Line>()

        // 1. A roll call's latest call run left people not reached. Only a run
        //    that finished counts: one still going isn't a failure yet. The
        //    detail names up to three of them and counts the rest.
        for (g in groups) {
            val rc = g.schedules.firstOrNull { it.isRollCall() } ?: continue
            // The first matching history entry is used. An empty kind counts as a roll call, and
            // runs are matched to groups by name, not id.
            val last = runs.firstOrNull { it.group == g.name && it.result != "Running" && it.kind.ifEmpty { "Roll call" } == "Roll call" }
                ?: continue
            // Only a call run gives this row. An SMS match ends the check for this group, even if
            // an older call run missed people.
            if (last.channel != "Call") continue
            val missed = last.calls.filter { !it.status.startsWith("Answered") }
            if (missed.isEmpty()) continue
            // A blank name falls back to the number. With five missed, three are named and " +2"
            // is added.
            val who = missed.take(3).joinToString(", ") { it.name.ifBlank { it.number } }
            val more = if (missed.size > 3) " +${missed.size - 3}" else ""
            out += Line(
                kind = KIND_PROBLEM,
                title = "${missed.size} not reached on ${day(last.start)}",
                detail = "${g.name}: $who$more",
                action = "Call them",
                tab = TAB_GROUPS, groupId = g.id, scheduleId = rc.id,
            )
        }

        // 2. A rota day with no host.
        for (g in groups) {
            // Each blank-host day gives its own row. Neither the on flag nor whether the group is
            // active is checked here.
            for (s in g.schedules.filter { it.mode == "rota" }) {
                for (d in s.rota.filter { it.host.isBlank() }) {
                    // d.day is 1-based: day 1 reads WEEKDAYS[0].
                    out += Line(
                        kind = KIND_PROBLEM,
                        title = Groups.WEEKDAYS[d.day - 1] + " has no host",
                        detail = "${g.name} · ${d.time}",
                        action = "Pick",
                        tab = TAB_GROUPS, groupId = g.id, scheduleId = s.id,
                    )
                }
            }
        }

        // 3. The last 24h: anything that failed outright, and failed calls
        //    inside a run that otherwise went ahead. At most three.
        for (r in runs.filter { now - it.start < RECENT_MS && it.result != "Running" && (it.isFailure || it.failedCount > 0) }.take(3)) {
            // A failed count takes priority: 2 failed on SMS reads "2 SMS failed", and any other
            // channel says "calls". With zero failed, the run's result text is the title.
            val reason = if (r.failedCount > 0) "${r.failedCount} ${if (r.channel == "SMS") "SMS" else "calls"} failed" else r.result
            // groupId is -1 when no group has the run's name.
            out += Line(
                kind = KIND_PROBLEM,
                title = reason,
                detail = "${r.group} · ${day(r.start)} ${time(r.start)}",
                action = "Open",
                tab = TAB_GROUPS,
                groupId = groups.firstOrNull { it.name == r.group }?.id ?: -1,
            )
        }

        return out
    }

    /**
     * Both numbers are normalized before they are compared. With no match, the raw number is
     * returned.
     */
    private fun hostName(g: Groups.Group, number: String): String =
        g.members.firstOrNull { Groups.normalize(it.number) == Groups.normalize(number) }?.name ?: number

    /**
     * 0 gives "0 people".
     */
    private fun people(n: Int) = if (n == 1) "1 person" else "$n people"

    /**
     * 24-hour clock, and a new formatter is made on each call.
     */
    private fun time(t: Long) = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(t))

    /**
     * Compares the calendar date in the system zone with today. Other dates show the weekday, day
     * and month, abbreviated.
     */
    fun day(t: Long): String {
        val d = Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()).toLocalDate()
        val today = LocalDate.now()
        return when (d) {
            today -> "today"
            today.plusDays(1) -> "tomorrow"
            today.minusDays(1) -> "yesterday"
            else -> SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(Date(t))
        }
    }

    /**
     * Minutes are floored, and negative values become 0. 59,999 ms gives "0m", 90 min gives "1h",
     * and 3,000 min (50 h) is 48 h or more, so 3000/1440 gives "2d".
     */
    fun inTime(ms: Long): String {
        val m = (ms / 60_000L).coerceAtLeast(0)
        return when {
            m < 60 -> "${m}m"
            m < 60 * 48 -> "${m / 60}h"
            else -> "${m / (60 * 24)}d"
        }
    }

    // Line kinds.
    const val KIND_PROBLEM = "!"
    const val KIND_ROLL_CALL = "RC"
    const val KIND_ROTA = "RO"
    const val KIND_SPECIAL = "SD"

    /**
     * One Home row. kind holds a KIND constant, and badge and action stay null unless set.
     */
    data class Line(
        val kind: String,
        val title: String,
        val detail: String,
        val badge: String? = null,
        val action: String? = null,
        val tab: Int,
        val groupId: Int = -1,
        val scheduleId: Int = -1,
    )
}
