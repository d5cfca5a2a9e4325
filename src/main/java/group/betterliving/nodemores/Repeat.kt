/*
 * Models a recurrence rule and answers three questions about it. matches tests whether a date is
 * an occurrence. next walks forward day by day through matches to find the next date and time.
 * summary describes the rule in words. toJson and fromJson use the same keys, and an absent until
 * is stored as an empty string.
 */
package group.betterliving.nodemores

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * A repeat rule: how often something recurs, from which anchor date, and when it ends.
 * Round-trips through JSON.
 */
data class Repeat(
    val freq: String = DAILY,              // Repeat.DAILY / WEEKLY / MONTHLY / ONCE
    val every: Int = 1,                    // every N days/weeks; for monthly, every N months
    val days: Set<Int> = emptySet(),       // weekly: days Mon..Sun = 1..7; empty = anchor's weekday
    val monthWeek: Int = 0,                // monthly: 0 = same date, 1..4 = same Nth weekday, -1 = same last weekday
    val start: LocalDate = LocalDate.now(),// anchor: series origin / intervals count from here
    val until: LocalDate? = null,          // stop after this date (null = open-ended)
    val count: Int = 0                     // or stop after this many occurrences (0 = open-ended)
) {
    /**
     * Dates before start never match, and every below 1 is treated as 1. Each frequency counts its
     * interval from start.
     */
    fun matches(d: LocalDate): Boolean {
        if (d.isBefore(start)) return false
        val n = every.coerceAtLeast(1)
        return when (freq) {
            ONCE -> d == start
            WEEKLY -> {
                val set = days.ifEmpty { setOf(start.dayOfWeek.value) }
                // Counting whole weeks between the Mondays of both weeks gives every day of a week
                // the same index. For example, with every = 2 and a Wednesday start, the following
                // week (index 1) is skipped and days two weeks on (index 2) match.
                val weeks = ChronoUnit.WEEKS.between(monday(start), monday(d))
                d.dayOfWeek.value in set && weeks % n == 0L
            }
            MONTHLY -> {
                // Months are counted between first days, so the day of month does not affect the
                // count. With monthWeek 0, a start on the 31st matches only in months that have a
                // 31st.
                val months = ChronoUnit.MONTHS.between(start.withDayOfMonth(1), d.withDayOfMonth(1))
                // For a positive monthWeek, (dayOfMonth - 1) / 7 + 1 is the week of month. Day 15
                // gives 14 / 7 + 1 = 3, the third such weekday.
                months % n == 0L && when (monthWeek) {
                    -1 -> d.dayOfWeek == start.dayOfWeek && d.plusWeeks(1).month != d.month // last weekday of month
                    0 -> d.dayOfMonth == start.dayOfMonth
                    else -> d.dayOfWeek == start.dayOfWeek && (d.dayOfMonth - 1) / 7 + 1 == monthWeek
                }
            }
            else -> ChronoUnit.DAYS.between(start, d) % n == 0L
        }
    }

    /** First occurrence strictly after [after] (date + clock time), respecting end
     *  conditions. [done] = occurrences already generated (for the count cap). */
    fun next(after: LocalDateTime, time: LocalTime, done: Int = 0): LocalDateTime? {
        // When count is above zero, done >= count ends the series before any date is scanned.
        if (count in 1..done) return null
        // The scan begins on the day of after, not the next day, so a later occurrence on the same
        // day is still found.
        var d = maxOf(start, after.toLocalDate())
        // At most 3700 consecutive days are tried, and null is returned if none yields a
        // candidate.
        repeat(3700) {
            // until is inclusive, so a match on that date is still returned.
            if (until != null && d.isAfter(until)) return null
            if (matches(d)) {
                val cand = d.atTime(time)
                // The candidate must be strictly later than after, so an occurrence whose clock
                // time has already passed that day is skipped.
                if (cand.isAfter(after)) return cand
            }
            d = d.plusDays(1)
        }
        return null
    }

    fun summary(): String {
        val base = when (freq) {
            ONCE -> "Once on " + start.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.getDefault()))
            WEEKLY -> {
                // An empty days falls back to the anchor's weekday, as in matches. The set is
                // sorted so it can be compared with the ordered list 1..5.
                val set = (if (days.isEmpty()) setOf(start.dayOfWeek.value) else days).sorted()
                when {
                    set == (1..5).toList() && every == 1 -> "Every weekday"
                    set.size == 7 && every == 1 -> "Daily"
                    else -> (if (every == 1) "Weekly" else "Every $every weeks") +
                        " on " + set.joinToString(", ") { Groups.WEEKDAYS[it - 1] }
                }
            }
            // ordinal maps any value outside 1..4 to "last", so monthWeek -1 reads as the last
            // weekday.
            MONTHLY -> (if (every == 1) "Monthly" else "Every $every months") +
                if (monthWeek == 0) " on day ${start.dayOfMonth}"
                else " on the ${ordinal(monthWeek)} ${dayName(start.dayOfWeek)}"
            else -> if (every == 1) "Daily" else "Every $every days"
        }
        val end = when {
            until != null -> " · until " + until.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.getDefault()))
            count > 0 -> " · $count times"
            else -> ""
        }
        return base + end
    }

    fun toJson(): JSONObject = JSONObject()
        .put("freq", freq).put("every", every)
        .put("days", JSONArray().apply { days.sorted().forEach { put(it) } })
        .put("monthWeek", monthWeek)
        .put("start", start.toString())
        .put("until", until?.toString() ?: "")
        .put("count", count)

    companion object {
        const val ONCE = "once"
        const val DAILY = "daily"
        const val WEEKLY = "weekly"
        const val MONTHLY = "monthly"

        // A null object yields the defaults. Days outside 1..7 are dropped, every is raised to at
        // least 1 and count to at least 0. An unparseable start becomes today, and an empty or
        // unparseable until becomes null.
        fun fromJson(o: JSONObject?): Repeat {
            if (o == null) return Repeat()
            val arr = o.optJSONArray("days")
            val daysSet = (0 until (arr?.length() ?: 0)).map { arr!!.optInt(it) }
                .filter { it in 1..7 }.toSet()
            return Repeat(
                freq = o.optString("freq", DAILY),
                every = o.optInt("every", 1).coerceAtLeast(1),
                days = daysSet,
                monthWeek = o.optInt("monthWeek", 0),
                start = runCatching { LocalDate.parse(o.optString("start")) }.getOrDefault(LocalDate.now()),
                until = o.optString("until").ifEmpty { null }?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
                count = o.optInt("count", 0).coerceAtLeast(0)
            )
        }

        // previousOrSame leaves a Monday unchanged, so every day of a week maps to the same
        // Monday.
        private fun monday(d: LocalDate): LocalDate = d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        fun ordinal(n: Int) = when (n) { 1 -> "first"; 2 -> "second"; 3 -> "third"; 4 -> "fourth"; else -> "last" }
        fun dayName(d: DayOfWeek) = d.getDisplayName(TextStyle.FULL, Locale.getDefault())
        /** Week of month (1..4) a date falls in, or -1 if it falls in a fifth week. */
        fun weekOf(d: LocalDate): Int =
            if (d.plusWeeks(1).month != d.month && (d.dayOfMonth - 1) / 7 + 1 >= 5) -1 else (d.dayOfMonth - 1) / 7 + 1
    }
}
