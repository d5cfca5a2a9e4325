package group.betterliving.nodemores

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CallLog
import java.io.File
import org.json.JSONObject

/**
 * On-device call history, kept as a local JSONL file (one JSON object per line)
 * inside the app's private storage.
 *
 * JSONL rather than a database: a new call is a single append, and a corrupt
 * line costs one record instead of the file.
 */
object CallHistory {

    const val OUT = "out"
    const val IN = "in"
    const val MISSED = "missed"
    const val DECLINED = "declined"

    private const val FILE = "calls.jsonl"
    private const val MAX = 5000
    private const val IMPORT_DAYS = 365
    private const val DAY_MS = 86_400_000L

    /**
     * Matching on the last 9 digits: "(555) 123-4567" and "+15551234567" compare
     * as the same number once only the digits are kept.
     */
    fun key(number: String): String =
        number.filter { it.isDigit() }.takeLast(9)

    data class Call(
        val number: String,
        val name: String,
        val direction: String,
        val start: Long,
        val talk: Int = 0,
        val outcome: String = "",
        val sim: String = "",
        val group: String = "",
        val run: Long = 0,
        val focus: Int = 0,
        val note: String = "",
    ) {
        // A call with zero talk time still counts as answered if its outcome says so.
        val answered: Boolean get() = talk > 0 || outcome.startsWith("Answered")

        fun toJson(): JSONObject = JSONObject()
            .put("number", number).put("name", name)
            .put("direction", direction).put("start", start)
            .put("talk", talk).put("outcome", outcome)
            .put("sim", sim).put("group", group)
            .put("run", run).put("focus", focus).put("note", note)

        companion object {
            // Missing fields fall back to empty strings and zeros. Direction falls back to OUT.
            fun fromJson(o: JSONObject) = Call(
                number = o.optString("number"),
                name = o.optString("name"),
                direction = o.optString("direction", OUT),
                start = o.optLong("start"),
                talk = o.optInt("talk"),
                outcome = o.optString("outcome"),
                sim = o.optString("sim"),
                group = o.optString("group"),
                run = o.optLong("run"),
                focus = o.optInt("focus"),
                note = o.optString("note"),
            )
        }
    }

    /** In-memory copy of the file, newest first; null until first read. */
    @Volatile private var cache: List<Call>? = null

    private fun file(c: Context) = File(c.filesDir, FILE)

    /** Newest first. */
    @Synchronized
    fun all(c: Context): List<Call> {
        cache?.let { return it }
        val f = file(c)
        // Lines that fail to parse, including blank ones, are silently dropped, so one bad line
        // loses only that record.
        val list = if (!f.exists()) emptyList() else f.readLines().mapNotNull {
            runCatching { Call.fromJson(JSONObject(it)) }.getOrNull()
        }.sortedByDescending { it.start }
        cache = list
        return list
    }

    /** Rewrites the whole file, oldest first on disk, keeping at most MAX records. */
    @Synchronized
    private fun write(c: Context, newestFirst: List<Call>) {
        val kept = newestFirst.take(MAX)
        val f = file(c)
        // Disk order doesn't matter for reads, since all() re-sorts by start. Oldest first lets
        // add() append at the end.
        f.writeText(kept.asReversed().joinToString("\n") { it.toJson().toString() } + "\n")
        cache = kept
    }

    /** The one write a live call makes. Append alone until the cap is hit. */
    @Synchronized
    fun add(c: Context, call: Call) {
        val current = all(c)
        // At the cap the file is rewritten instead of appended, so write() trims it back to MAX.
        if (current.size >= MAX) {
            write(c, listOf(call) + current)
            return
        }
        file(c).appendText(call.toJson().toString() + "\n")
        // Re-sorted because the appended call need not be the newest by start time.
        cache = (listOf(call) + current).sortedByDescending { it.start }
    }

    /** CRM note on the record at this time for this number. */
    @Synchronized
    fun setNote(c: Context, start: Long, number: String, note: String) {
        val k = key(number)
        write(c, all(c).map {
            // Every record with this start and number key gets the note, which is cut to 120
            // characters.
            if (it.start == start && key(it.number) == k) it.copy(note = note.take(120)) else it
        })
    }

    /** The newest record of this number whose outcome is [from] gets [to] instead. */
    @Synchronized
    fun setOutcome(c: Context, number: String, from: String, to: String) {
        val k = key(number)
        val list = all(c)
        val i = list.indexOfFirst { key(it.number) == k && it.outcome == from }
        if (i >= 0) write(c, list.toMutableList().also { it[i] = it[i].copy(outcome = to) })
    }

    @Synchronized
    fun clear(c: Context) {
        file(c).delete()
        // An empty cache stops the next all() from reading a file that no longer exists.
        cache = emptyList()
    }

    // ── rolling stats

    data class Stats(
        val lastTalked: Long?,     // last call that actually connected, any time
        val answered: Int,
        val tried: Int,
        val callsIn: Int,
    )

    fun stats(calls: List<Call>, number: String, since: Long): Stats {
        val k = key(number)
        val mine = calls.filter { key(it.number) == k }
        val recent = mine.filter { it.start >= since }
        return Stats(
            // Last talked looks at all time, while the counts below cover only calls since `since`.
            lastTalked = lastTalked(mine),
            answered = recent.count { it.answered },
            // Outbound that was never answered = a dial attempt that failed.
            tried = recent.count { it.direction == OUT && !it.answered },
            callsIn = recent.count { it.direction != OUT },
        )
    }

    private fun lastTalked(mine: List<Call>): Long? =
        mine.filter { it.answered }.maxOfOrNull { it.start }

    /**
     * "Who haven't you talked to in longest" — sorted by last connected call,
     * oldest first, with people never reached at the very front. The 30-day
     * connected-call count breaks ties, then the original order.
     */
    fun leastContacted(people: List<Groups.Contact>, calls: List<Call>, now: Long): List<Groups.Contact> {
        val answered = calls.filter { it.answered }
        val byNumber = answered.groupBy { key(it.number) }
        val month = now - 30 * DAY_MS
        return people.withIndex().sortedWith(
            compareBy<IndexedValue<Groups.Contact>>(
                { byNumber[key(it.value.number)]?.maxOf { c -> c.start } ?: Long.MIN_VALUE },
                { byNumber[key(it.value.number)]?.count { c -> c.start >= month } ?: 0 },
                { it.index },
            )
        ).map { it.value }
    }

    /** One-line "why this contact": when you last talked and how often lately. */
    fun reason(p: Groups.Contact, calls: List<Call>, now: Long): String {
        val mine = calls.filter { it.answered && key(it.number) == key(p.number) }
        val last = mine.maxOfOrNull { it.start } ?: return "Never talked"
        val recent = mine.count { it.start >= now - 30 * DAY_MS }
        return "Last talked ${ago(last, now)}" + if (recent > 0) " · $recent call${if (recent == 1) "" else "s"} in 30 days" else ""
    }

    fun ago(t: Long, now: Long): String {
        // Integer division truncates, so 47 hours gives 1 ("yesterday"). A future t gives d <= 0
        // and reads "today".
        val d = ((now - t) / DAY_MS).toInt()
        return when {
            d <= 0 -> "today"
            d == 1 -> "yesterday"
            else -> "$d days ago"
        }
    }

    // ── import from the phone's own call log

    fun canReadPhoneLog(c: Context) =
        c.checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED

    /** Have we already pulled the phone's own log into our own file? */
    fun phoneLogCopied(c: Context) =
        c.getSharedPreferences("roomphones", Context.MODE_PRIVATE).getBoolean("call_log_copied", false)

    /**
     * Copies the last IMPORT_DAYS of the phone's call log into ours.
     * Permission-gated (returns -1 without it), skips what is already ours (by
     * number + minute), and returns how many calls were copied.
     */
    fun copyPhoneLog(c: Context): Int {
        if (!canReadPhoneLog(c)) return -1
        // The Int count is multiplied by a Long, so the product is Long and doesn't overflow: 365
        // days = 31,536,000,000 ms.
        val first = System.currentTimeMillis() - IMPORT_DAYS * DAY_MS
        val theirs = ArrayList<Call>()
        c.contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            arrayOf(
                CallLog.Calls.NUMBER,
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.TYPE,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION,
            ),
            "${CallLog.Calls.DATE} >= ?",
            arrayOf(first.toString()),
            "${CallLog.Calls.DATE} DESC",
        )?.use { cur ->
            while (cur.moveToNext()) {
                val number = cur.getString(0).orEmpty()
                // A blank number has no digits to key on, so the row is skipped.
                if (number.isBlank()) continue
                val talk = cur.getInt(4)
                val dir = when (cur.getInt(2)) {
                    // Rejected and blocked calls both count as declined.
                    CallLog.Calls.INCOMING_TYPE -> IN
                    CallLog.Calls.OUTGOING_TYPE -> OUT
                    CallLog.Calls.REJECTED_TYPE,
                    CallLog.Calls.BLOCKED_TYPE -> DECLINED
                    else -> MISSED
                }
                theirs.add(
                    Call(
                        number = number,
                        name = cur.getString(1).orEmpty(),
                        direction = dir,
                        start = cur.getLong(3),
                        talk = talk,
                        outcome = when {
                            // Seconds shown as m:ss, e.g. 125 → "Answered · 2:05".
                            talk > 0 -> "Answered · %d:%02d".format(talk / 60, talk % 60)
                            dir == OUT -> "No answer"
                            dir == DECLINED -> "Declined"
                            else -> "Missed"
                        },
                    )
                )
            }
        }
        val added = merge(c, theirs)
        // Set even when nothing new was copied or the query returned null. It is not set when
        // permission is missing, because that path returns -1 first.
        c.getSharedPreferences("roomphones", Context.MODE_PRIVATE).edit().putBoolean("call_log_copied", true).apply()
        return added
    }

    /** Merge, dedupe by number+minute, newest first; returns how many NEW rows. */
    @Synchronized
    private fun merge(c: Context, imported: List<Call>): Int {
        val existing = all(c)
        // Bucketed by whole minute: 12:00:59 and 12:01:00 land in different buckets, so those two
        // would both be kept.
        val known = existing.map { key(it.number) to it.start / 60_000 }.toHashSet()
        // known.add returns false for a number+minute already seen, so this drops imports matching
        // our own rows and repeats within the import itself; the first one met wins.
        val fresh = imported.filter { known.add(key(it.number) to it.start / 60_000) }
        if (fresh.isEmpty()) return 0
        write(c, (existing + fresh).sortedByDescending { it.start })
        return fresh.size
    }
}
