/*
 * Turns a date string into the start of a window, then checks calls against it. A number counts as
 * reached when a call started at or after that instant, HangUp.reached accepts the call and its
 * CallHistory.key matches. The window start is the start of the day in the given zone.
 */
package group.betterliving.nodemores

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

/**
 * Which members of a group were reached since a given day.
 *
 * All timestamps in here are milliseconds.
 */
object RollCall {
    /** Which members to inspect. */
    const val WHO_ALL = "all"
    const val WHO_NOT_REACHED = "notreached"

    /**
     * The start of the window RollCall inspects, in epoch milliseconds.
     *
     * Defaults to the start of the current week (Monday) when [since] is not a date.
     */
    fun sinceMillis(since: String, today: LocalDate, zone: ZoneId = ZoneId.systemDefault()): Long =
        sinceDate(since, today).atStartOfDay(zone).toInstant().toEpochMilli()

    /**
     * Only an ISO date parses. Any other string, blank included, gives this week's Monday: on a
     * Monday that is today, and on a Sunday it is six days earlier.
     */
    fun sinceDate(since: String, today: LocalDate): LocalDate =
        runCatching { LocalDate.parse(since) }.getOrNull()
            ?: today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

    /** Whether [number] had a reached call since [sinceMs]. */
    fun reached(number: String, calls: List<CallHistory.Call>, sinceMs: Long): Boolean {
        val key = CallHistory.key(number)
        return calls.any { c ->
            c.start >= sinceMs && HangUp.reached(c) && CallHistory.key(c.number) == key
        }
    }

    /**
     * @return the members with no reached call since [sinceMs], in roster order.
     */
    fun notReached(
        members: List<Groups.Contact>,
        calls: List<CallHistory.Call>,
        sinceMs: Long,
    ): List<Groups.Contact> {
        // The reached keys are built once, so each member is a set lookup instead of a scan of
        // every call as in reached.
        val reachedNumbers = calls.asSequence()
            .filter { it.start >= sinceMs && HangUp.reached(it) }
            .map { CallHistory.key(it.number) }
            .toSet()
        // Duplicate roster entries are kept or dropped together, since they share a key.
        return members.filter { CallHistory.key(it.number) !in reachedNumbers }
    }
}
