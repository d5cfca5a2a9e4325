package group.betterliving.nodemores

import android.content.Context
import android.provider.CalendarContract
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.MonthDay
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Special days — birthdays, anniversaries, deaths in remembrance and other named days, each with
 * its own sequence of steps. Dates recur yearly. SMS and missed-call steps go through
 * CallSequenceService; the bundles (classic / quiet / custom) seed the default steps.
 */
object SpecialDays {

    const val BUNDLE_CLASSIC = "classic"   // missed call at 00:00, SMS at 08:00, call reminder at 15:00
    const val BUNDLE_QUIET = "quiet"       // single 09:00 SMS
    const val BUNDLE_CUSTOM = "custom"

    // The three lists: people · people in memory · idols.
    const val TAB_PEOPLE = "people"
    const val TAB_MEMORY = "memory"
    const val TAB_IDOLS = "idols"

    data class Step(val hour: Int, val minute: Int, val channel: String, val message: String = "") {
        val time get() = "%02d:%02d".format(hour, minute)
        fun toJson() = JSONObject().put("hour", hour).put("minute", minute)
            .put("channel", channel).put("message", message)
    }

    data class Day(
        val id: Int, val tab: String, val name: String, val kind: String,
        val month: Int, val day: Int, val year: Int = 0,
        val number: String = "", val firstName: String = "",
        val bundle: String = BUNDLE_CLASSIC,
        val steps: List<Step> = emptyList(),
        val source: String = "",   // "", "ics", "csv" or "calendar"
    ) {
        // The first name wishes use; falls back to the first word of the display name.
        val first get() = firstName.ifBlank { name.trim().substringBefore(' ').ifBlank { name } }
        fun contact() = Groups.Contact(name, number, firstName = firstName)
        fun toJson() = JSONObject().put("id", id).put("tab", tab).put("name", name)
            .put("kind", kind).put("month", month).put("day", day)
            .put("year", year).put("number", number).put("firstName", firstName).put("bundle", bundle)
            .put("steps", JSONArray().also { arr -> steps.forEach { arr.put(it.toJson()) } })
            .put("source", source)
    }

    const val KIND_BIRTHDAY = "birthday"
    const val KIND_ANNIVERSARY = "anniversary"
    const val KIND_PASSED = "passed"   // deaths in remembrance
    const val KIND_BORN = "born"
    const val KIND_OTHER = "other"

    // What a sequence step does
    const val CH_SMS = "sms"                 // text message to their number
    const val CH_MISSED_CALL = "missed_call" // ring their number
    const val CH_CALL_ME = "call_me"         // reminder to me to call them
    const val CH_NOTIFY = "notify"           // notification to me

    val DEFAULT_KEYWORDS = mapOf(
        "birthday" to listOf("birthday", "bday", "b-day", "geburtstag", "cumpleaños", "cumpleanos",
            "compleanno", "verjaardag", "anniversaire", "aniversário", "aniversario de nacimiento",
            "urodziny", "doğum günü", "день рождения", "जन्मदिन"),
        "anniversary" to listOf("anniversary", "wedding", "hochzeitstag", "jahrestag", "aniversario",
            "anniversario", "trouwdag", "anniversaire de mariage", "rocznica", "सालगिरह"),
        "passed" to listOf("death", "passed away", "todestag", "fallecimiento", "décès",
            "punyatithi", "पुण्यतिथि"),
    )

    fun bundleSteps(bundle: String, tab: String, kind: String): List<Step> {
        // Memory and idol lists always get one 07:00 notification, whatever the bundle or kind.
        if (tab != TAB_PEOPLE) return listOf(Step(7, 0, CH_NOTIFY))
        val wish = if (kind == KIND_ANNIVERSARY) "Happy anniversary, {first_name}! Wishing you many more years together."
        else "Happy birthday, {first_name}! Have a wonderful day."
        // BUNDLE_CUSTOM and unknown bundles seed the classic three steps.
        return when (bundle) {
            BUNDLE_QUIET -> listOf(Step(9, 0, CH_SMS, wish))
            else -> listOf(
                Step(0, 0, CH_MISSED_CALL), Step(8, 0, CH_SMS, wish), Step(15, 0, CH_CALL_ME),
            )
        }
    }

    fun kindLabel(kind: String) = when (kind) {
        KIND_BIRTHDAY -> "Birthday"; KIND_ANNIVERSARY -> "Anniversary"
        KIND_PASSED -> "Passed away"; KIND_BORN -> "Born"; else -> "Special day"
    }

    fun channelLabel(ch: String) = when (ch) {
        CH_SMS -> "SMS"; CH_MISSED_CALL -> "Missed call"; CH_CALL_ME -> "Call (remind me)"
        else -> "Notification to me"
    }

    private fun prefs(c: Context) = c.getSharedPreferences("roomphones", Context.MODE_PRIVATE)

    fun load(c: Context): List<Day> = parse(prefs(c).getString("special_days", null) ?: "[]")

    /** Parse a stored JSON dump; anything unreadable yields an empty list. */
    fun parse(raw: String): List<Day> {
        return try {
            // Elements that are not objects are skipped, so one can't empty the whole list.
            JSONArray(raw).let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(::fromJson) } }
        } catch (_: Exception) { emptyList() }
    }

    /** Raw JSON as stored. */
    fun raw(c: Context): String = prefs(c).getString("special_days", null) ?: "[]"

    /**
     * Writes the JSON as given, without the change mark, sync or re-arm that save performs.
     */
    fun replaceRaw(c: Context, json: String) { prefs(c).edit().putString("special_days", json).apply() }

    private fun save(c: Context, list: List<Day>) {
        prefs(c).edit().putString("special_days", JSONArray().also { a -> list.forEach { a.put(it.toJson()) } }.toString()).apply()
        // Every write marks the change, schedules a sync and re-arms alarms after storing.
        Account.markChanged(c); Account.syncSoon(c); arm(c)
    }

    fun get(c: Context, id: Int) = load(c).find { it.id == id }

    fun put(c: Context, d: Day): Day {
        val list = load(c)
        // Id 0 means new. On an empty list the first id is 1.
        val withId = if (d.id == 0) d.copy(id = (list.maxOfOrNull { it.id } ?: 0) + 1) else d
        // An existing id is replaced in place, keeping list order. Otherwise the day is appended.
        val merged = if (list.any { it.id == withId.id }) list.map { if (it.id == withId.id) withId else it }
        else list + withId
        save(c, merged)
        return withId
    }

    /** Import parsed days, skipping exact repeats — same name (ignoring case), date and kind already
     *  on file. New ids continue from the highest on file; days without steps get their bundle's
     *  steps. Returns how many were added. */
    fun addAll(c: Context, days: List<Day>): Int {
        val list = load(c).toMutableList()
        var id = (list.maxOfOrNull { it.id } ?: 0) + 1
        var added = 0
        days.forEach { d ->
            val repeat = list.any { it.name.equals(d.name, true) && it.month == d.month && it.day == d.day && it.kind == d.kind }
            if (repeat) return@forEach
            // Skipped rows use no id, so added days get consecutive ids from the old maximum plus
            // one.
            list.add(d.copy(id = id, steps = d.steps.ifEmpty { bundleSteps(d.bundle, d.tab, d.kind) }))
            id++
            added++
        }
        // With nothing added, nothing is written, synced or re-armed.
        if (added > 0) save(c, list)
        return added
    }

    fun delete(c: Context, id: Int) {
        save(c, load(c).filter { it.id != id })
    }

    /**
     * Missing fields default to id 0, the people tab, birthday, 1 January, the classic bundle, and
     * notify for a step's channel.
     */
    private fun fromJson(o: JSONObject) = Day(
        id = o.optInt("id"), tab = o.optString("tab", TAB_PEOPLE), name = o.optString("name"),
        kind = o.optString("kind", KIND_BIRTHDAY), month = o.optInt("month", 1), day = o.optInt("day", 1),
        year = o.optInt("year"), number = o.optString("number"),
        firstName = o.optString("firstName"), bundle = o.optString("bundle", BUNDLE_CLASSIC),
        steps = o.optJSONArray("steps")?.let { a -> (0 until a.length()).mapNotNull { i ->
            a.optJSONObject(i)?.let { s -> Step(s.optInt("hour"), s.optInt("minute"), s.optString("channel", CH_NOTIFY), s.optString("message")) }
        } } ?: emptyList(),
        source = o.optString("source"),
    )

    /** The date that matches [d] in [year] (Feb 29 → Feb 28 in non-leap years). */
    private fun occurrenceInYear(d: Day, year: Int): LocalDate {
        // A month/day that MonthDay rejects, such as 13/40, falls back to 1 January.
        val md = runCatching { MonthDay.of(d.month, d.day) }.getOrDefault(MonthDay.of(1, 1))
        // 29 Feb in 2025 gives 2025-02-28.
        return if (md.isValidYear(year)) md.atYear(year) else LocalDate.of(year, 2, 28)
    }

    /** Next occurrence of [d] on or after [from]. */
    fun occurrence(d: Day, from: LocalDate): LocalDate {
        val thisYear = occurrenceInYear(d, from.year)
        // A day on 5 March asked from 2025-06-01 gives 2026-03-05. A day falling on [from] itself
        // returns [from].
        return if (thisYear.isBefore(from)) occurrenceInYear(d, from.year + 1) else thisYear
    }

    /** Upcoming occurrences (date asc) within the next year, for the tab list.
     *  [tab] limits to one of the lists (TAB_PEOPLE / TAB_MEMORY / TAB_IDOLS); null = everything. */
    fun upcoming(c: Context, limit: Int = Int.MAX_VALUE, now: Long = System.currentTimeMillis(),
                 tab: String? = null): List<Pair<Day, LocalDate>> {
        val today = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate()
        return load(c).filter { tab == null || it.tab == tab }
            .map { it to occurrence(it, today) }
            .sortedBy { it.second }.take(limit)
    }

    /** A date as people read it: "Sat 20 Jun". */
    fun dateLabel(d: LocalDate) = d.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.getDefault()))

    /** Days away: "today" or "12d". */
    fun inDays(d: LocalDate): String {
        val n = ChronoUnit.DAYS.between(LocalDate.now(), d)
        return if (n == 0L) "today" else "${n}d"
    }

    /** What the year on file means: "turns 54" for a birthday, "born 1950" / "passed away 2020"
     *  for those kinds, "20 years" otherwise. */
    fun yearsLabel(d: Day, on: LocalDate): String? {
        // Year 0 or below means unknown, so there is no label.
        if (d.year <= 0) return null
        // Counts to the occurrence's year: born 1970, occurrence in 2024 gives "turns 54".
        val n = on.year - d.year
        return when (d.kind) {
            KIND_BIRTHDAY -> "turns $n"
            KIND_BORN -> "born ${d.year}"
            KIND_PASSED -> "passed away ${d.year}"
            else -> "$n years"
        }
    }

    /** The single next step across all special days, today's and tomorrow's occurrences included. */
    fun nextStep(days: List<Day>, now: LocalDateTime): LocalDateTime? {
        val steps = mutableListOf<LocalDateTime>()
        for (d in days) {
            // Both today's and tomorrow's occurrences are collected. When the day is today, the
            // second one is next year's, so a step is still found after today's last step has
            // passed. When the day is tomorrow or later, both resolve to the same date and
            // distinct() keeps it once.
            for (date in listOf(occurrence(d, now.toLocalDate()), occurrence(d, now.toLocalDate().plusDays(1))).distinct()) {
                for (s in d.steps) steps.add(date.atTime(s.hour, s.minute))
            }
        }
        // Only steps strictly after now count. Null when there are no days or no day has steps.
        return steps.filter { it.isAfter(now) }.minOrNull()
    }

    /** Hands special-day alarm scheduling to ScheduleReceiver: the next step of any day, in
     *  the system zone, or no alarm when there is none. */
    fun arm(c: Context) {
        val zone = ZoneId.systemDefault()
        val next = nextStep(load(c), LocalDateTime.now(zone))?.atZone(zone)?.toInstant()?.toEpochMilli()
        // onAlarm runs the steps from this time on, so an alarm that comes late still sends them.
        prefs(c).edit().putLong("special_next", next ?: 0L).apply()
        ScheduleReceiver.armSpecial(c, next)
    }

    /** Alarm fired: run the step it was armed for and any that came due since, then re-arm. */
    fun onAlarm(c: Context) {
        val zone = ZoneId.systemDefault()
        // The armed time has come when its alarm fires; a late alarm also covers the steps after.
        val from = prefs(c).getLong("special_next", 0L).takeIf { it > 0 } ?: System.currentTimeMillis()
        val now = maxOf(System.currentTimeMillis(), from)
        for (d in load(c)) {
            // The armed day and today differ only when the alarm came after midnight.
            val dates = listOf(from, now).map { occurrence(d, Instant.ofEpochMilli(it).atZone(zone).toLocalDate()) }
            for (date in dates.distinct()) for (s in d.steps) {
                val at = date.atTime(s.hour, s.minute).atZone(zone).toInstant().toEpochMilli()
                if (at in from..now) runStep(c, d, s, date)
            }
        }
        arm(c)
    }

    private fun runStep(c: Context, d: Day, s: Step, date: LocalDate) {
        val kind = kindLabel(d.kind).lowercase(Locale.ROOT)
        val hasNumber = d.number.isNotBlank()
        // Missed call or SMS go to the day's number; a call reminder or anything else becomes a
        // notification to the user.
        when {
            // Without a number, a missed-call or SMS step is not sent and falls through to the
            // plain notification.
            s.channel == CH_MISSED_CALL && hasNumber ->
                c.startForegroundService(CallSequenceService.specialIntent(
                    c, "${d.name} · $kind", "ring", "", listOf(d.contact())))
            s.channel == CH_SMS && hasNumber -> {
                // An empty message takes the quiet bundle's wish for this kind. That list always
                // holds exactly one SMS step.
                val body = s.message.ifBlank { bundleSteps(BUNDLE_QUIET, TAB_PEOPLE, d.kind).first().message }
                c.startForegroundService(CallSequenceService.specialIntent(
                    c, "${d.name} · $kind", "sms", body, listOf(d.contact())))
            }
            s.channel == CH_CALL_ME ->
                Notices.specialDay(c, d.id, "Call ${d.name} today",
                    "It's their $kind${yearsLabel(d, date)?.let { " ($it)" } ?: ""}." +
                    if (hasNumber) " ${d.number}" else "")
            else -> {
                // With no year on file, only the date label is shown.
                val past = listOfNotNull(dateLabel(date), yearsLabel(d, date)).joinToString(" · ")
                Notices.specialDay(c, d.id, "${d.name} · ${kindLabel(d.kind)}", past)
            }
        }
    }

    // ── Import: parsers for calendar exports, CSV and the device calendars ────────────
    // Classification keywords can be overridden per kind ("kw_<kind>", comma-separated).

    fun keywords(c: Context): Map<String, List<String>> = DEFAULT_KEYWORDS.mapValues { (kind, def) ->
        prefs(c).getString("kw_$kind", null)?.split(',')?.map { it.trim().lowercase(Locale.ROOT) }?.filter { it.isNotEmpty() } ?: def
    }

    /**
     * Stored as typed. The text is split, trimmed and lowercased when read, and an empty text
     * leaves that kind with no keywords, so it never matches.
     */
    fun setKeywords(c: Context, kind: String, text: String) {
        prefs(c).edit().putString("kw_$kind", text).apply(); Account.markChanged(c); Account.syncSoon(c)
    }

    /** Longest keyword hit wins — so "wedding anniversary" reads as anniversary, not birthday. */
    fun classify(title: String, keywords: Map<String, List<String>>): String? {
        val t = title.lowercase(Locale.ROOT)
        // Substring match, not whole words. Longest keyword wins, and on equal length the first
        // kind in map order wins. For example, "anniversaire de mariage" (23 chars, anniversary)
        // beats "anniversaire" (12, birthday). Null when nothing matches, and callers then drop
        // the entry.
        return keywords.flatMap { (kind, words) -> words.filter { it.isNotEmpty() && t.contains(it) }.map { kind to it.length } }
            .maxByOrNull { it.second }?.first
    }

    /** The name alone: keyword and connector words are cut out, and what survives keeps letters and
     *  marks in any script. Numbers, colons and leftover punctuation go; so does a trailing
     *  possessive "'s". The raw title is the last resort. */
    fun nameFrom(title: String, keywords: Map<String, List<String>>): String {
        var s = title
        // Longest first, so a phrase such as "anniversaire de mariage" is removed whole before
        // "anniversaire" can split it and leave "de mariage" behind.
        keywords.values.flatten().sortedByDescending { it.length }
            .forEach { w -> s = s.replace(Regex(Regex.escape(w), RegexOption.IGNORE_CASE), " ") }
        s = s.replace(Regex("(?i)\\b(de|von|of|di|van|du|da)\\b"), " ")
        // Must run before the punctuation strip, which would turn "Anna's" into "Anna s".
        s = s.replace(Regex("['’]s\\b"), " ")
        // Keeps letters, combining marks, whitespace, dots and hyphens. Digits go, so "Bday 1984:
        // Anna" ends as "Anna".
        s = s.replace(Regex("[^\\p{L}\\p{M}\\s.\\-]"), " ")
        s = s.replace(Regex("\\s+"), " ").trim()
        // A title made only of keywords, such as "Birthday", strips to nothing and is kept as
        // typed.
        return s.ifEmpty { title.trim() }
    }

    /**
     * Only passed-away days go to memory. Nothing is placed on the idols list here.
     */
    fun tabFor(kind: String) = if (kind == KIND_PASSED) TAB_MEMORY else TAB_PEOPLE

    /** ICS: VEVENT SUMMARY + DTSTART, all-day dates. */
    fun parseIcs(text: String, keywords: Map<String, List<String>>): List<Day> {
        // Unfolds folded lines (line break plus space or tab). This must happen before the
        // SUMMARY/DTSTART regexes so a folded summary is read whole.
        val unfolded = text.replace(Regex("\\r?\\n[ \\t]"), "")   // unfold continuation lines
        return unfolded.split("BEGIN:VEVENT").drop(1).mapNotNull { ev ->
            val summary = Regex("""(?m)^SUMMARY[^:]*:(.*)$""").find(ev)?.groupValues?.get(1)?.trim()
                ?.replace("\\,", ",") ?: return@mapNotNull null
            // Only the leading YYYYMMDD is read, so DATE and DATE-TIME values both work and any
            // time part is ignored. "19840312" gives month 3, day 12.
            val dt = Regex("""(?m)^DTSTART[^:]*:(\d{8})""").find(ev)?.groupValues?.get(1) ?: return@mapNotNull null
            val kind = classify(summary, keywords) ?: return@mapNotNull null
            Day(0, tabFor(kind), nameFrom(summary, keywords), kind,
                month = dt.substring(4, 6).toInt(), day = dt.substring(6, 8).toInt(),
                year = if (kind == KIND_BIRTHDAY && dt.substring(0, 4).toInt() in 1900..LocalDate.now().year)
                    dt.substring(0, 4).toInt() else 0,
                source = "ics")
        }.distinctBy { "${it.name}|${it.month}|${it.day}|${it.kind}" }
    }

    /** CSV with headers (name;date;kind;phone …) — ';' or ',' auto-detected; columns are found by
     *  header, dates read m-d or y-m-d. Unparseable rows come back as error line numbers. */
    fun parseCsv(text: String): Pair<List<Day>, List<Int>> {
        val lines = text.lines().filter { it.isNotBlank() }
        if (lines.isEmpty()) return emptyList<Day>() to emptyList()
        // The delimiter is decided from the header line alone. A tie picks ','.
        val delim = lines[0].let { line ->
            if (line.count { it == ';' } > line.count { it == ',' }) ';' else ','
        }
        fun split(line: String): List<String> {
            val out = mutableListOf<String>(); var quoted = false; val cur = StringBuilder()
            for (ch in line) when {
                // Quote characters toggle quoting and are never kept in the cell.
                ch == '"' -> quoted = !quoted
                ch == delim && !quoted -> { out.add(cur.toString().trim()); cur.clear() }
                else -> cur.append(ch)
            }
            out.add(cur.toString().trim()); return out
        }
        val head = split(lines[0]).map { it.lowercase(Locale.ROOT) }
        // Header match is by substring, and the first header containing any key wins. It returns
        // -1 when absent, which getOrNull turns into a blank cell.
        fun col(vararg keys: String) = head.indexOfFirst { h -> keys.any { h.contains(it) } }
        val iName = col("name"); val iDate = col("date", "birthday", "day")
        val iKind = col("kind", "type"); val iNum = col("phone", "number", "mobile")
        val iTab = col("tab", "list")
        val days = mutableListOf<Day>(); val errors = mutableListOf<Int>()
        lines.drop(1).forEachIndexed { i, line ->
            val cells = split(line)
            val name = cells.getOrNull(iName) ?: ""
            val date = cells.getOrNull(iDate) ?: ""
            // Accepts "3-12" or "1984-03-12". Slashes or dots fail.
            val m = Regex("""^(?:(\d{4})-)?(\d{1,2})-(\d{1,2})$""").find(date)
            // MonthDay rejects impossible dates such as 2-30 but accepts 2-29.
            if (name.isEmpty() || m == null || runCatching { MonthDay.of(m.groupValues[2].toInt(), m.groupValues[3].toInt()) }.isFailure) {
                errors.add(i + 2)
                return@forEachIndexed
            }
            // A blank or unknown kind reads as birthday.
            val kind = when ((cells.getOrNull(iKind) ?: "").lowercase(Locale.ROOT)) {
                "passed away", "passed", "death" -> KIND_PASSED
                "anniversary", "wedding" -> KIND_ANNIVERSARY
                "born" -> KIND_BORN
                "other" -> KIND_OTHER
                else -> KIND_BIRTHDAY
            }
            // An explicit tab wins; otherwise the kind decides
            val tab = when ((cells.getOrNull(iTab) ?: "").lowercase(Locale.ROOT)) {
                "memory", "in memory" -> TAB_MEMORY
                "idol", "idols" -> TAB_IDOLS
                // Unknown tag: a passed-away row is memory, anything else people
                else -> tabFor(kind)
            }
            // The year comes from the optional prefix, otherwise 0.
            days.add(Day(0, tab, name, kind, m.groupValues[2].toInt(), m.groupValues[3].toInt(),
                year = m.groupValues[1].toIntOrNull() ?: 0, number = cells.getOrNull(iNum) ?: "", source = "csv"))
        }
        return days to errors
    }

    /** Android calendars via content provider (READ_CALENDAR) — a one-shot reader, not a live
     *  listener. */
    fun fromCalendars(c: Context, keywords: Map<String, List<String>>): List<Day> {
        val out = mutableListOf<Day>()
        c.contentResolver.query(CalendarContract.Events.CONTENT_URI,
            arrayOf(CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART, CalendarContract.Events.ALL_DAY),
            "${CalendarContract.Events.DELETED} = 0", null, null)?.use { cur ->
            while (cur.moveToNext()) {
                // Events without a title are skipped.
                val title = cur.getString(0) ?: continue
                val kind = classify(title, keywords) ?: continue
                // All-day starts are stored in UTC — read them there, or the date slips a day
                val zone = if (cur.getInt(2) == 1) ZoneId.of("UTC") else ZoneId.systemDefault()
                val start = Instant.ofEpochMilli(cur.getLong(1)).atZone(zone).toLocalDate()
                out.add(Day(0, tabFor(kind), nameFrom(title, keywords), kind, month = start.monthValue,
                    day = start.dayOfMonth, source = "calendar"))
            }
        }
        // Recurring or repeated events collapse to one day, with names compared
        // case-insensitively.
        return out.distinctBy { "${it.name.lowercase(Locale.ROOT)}|${it.month}|${it.day}|${it.kind}" }
    }
}
