package group.betterliving.nodemores

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

// Persistent run history — every dialing run, kept as a LIST (not just the last
// one). Each run is written to a JSON file in app storage as calls progress.
object RunStatus {

    // Trigger labels.
    const val TRIGGER_MANUAL = "Manual"
    const val TRIGGER_SCHEDULED = "Scheduled"
    const val TRIGGER_ROTA = "Rota"
    const val TRIGGER_SPECIAL = "Special day"
    const val TRIGGER_REDIAL = "Redial"

    const val EXTRA_TRIGGER = "trigger"
    const val RUNNING = "Running"
    const val STOPPED = "Stopped by you"
    private const val INTERRUPTED = "Interrupted (app was stopped)"

    // The delivery channel for a run — "Call" (the default), or "SMS".
    const val CHANNEL_CALL = "Call"
    const val CHANNEL_SMS = "SMS"

    // True when the status shows the target was actually reached
    // (answered, missed call sent, or SMS sent).
    fun reached(status: String): Boolean {
        // Answered and missed-call statuses match only as prefixes, while "SMS sent" matches
        // anywhere in the text.
        return status.startsWith("Answered") ||
                status.startsWith("Missed call sent") ||
                status.contains("SMS sent")
    }

    private const val MAX_RUNS = 500          // keep ~500 runs in storage
    private const val STALE_MS = 60L * 60 * 1000  // a "Running" run older than 1h = crashed

    class CallRecord(
        val name: String,
        val number: String,
        var time: Long = 0,
        var status: String = "Pending",
        var talk: Int = 0,        // seconds talked once answered (0 = never connected)
        var note: String = ""     // free-text note on the call
    )

    class Run(
        val start: Long,
        val trigger: String,
        val group: String,
        var result: String,
        var end: Long,
        var current: Int,
        val calls: List<CallRecord>,
        var simNumber: String = "",   // number of the SIM we dialed from ("" = unknown)
        var simLabel: String = "",    // that SIM's operator/carrier name
        val channel: String = CHANNEL_CALL,   // CHANNEL_CALL, or CHANNEL_SMS for a group SMS run
        val kind: String = ""          // kind of run ("" by default)
    ) {
        val failedCount: Int get() = calls.count { it.status.startsWith("Failed") }
        val isOk: Boolean get() = result.startsWith("Completed OK")
        val isStopped: Boolean get() = result == STOPPED
        /**
         * Interrupted and any result not starting with "Completed OK" count as failures.
         */
        val isFailure: Boolean get() = !isOk && !isStopped && result != RUNNING
    }

    // --- persistence ---
    private var cache: MutableList<Run>? = null

    private fun file(c: Context) = File(c.filesDir, "run_history.json")

    @Synchronized
    private fun runs(c: Context): MutableList<Run> {
        // History is read from disk once per process. After that the in-memory list is the source
        // of truth and every save overwrites the file with it.
        cache?.let { return it }
        val list = ArrayList<Run>()
        try {
            // A missing or corrupt file throws here, and the run starts with an empty history
            // instead of failing.
            val arr = JSONArray(file(c).readText())
            for (i in 0 until arr.length()) list.add(fromJson(arr.getJSONObject(i)))
        } catch (e: Exception) { /* no history file yet / unreadable */ }
        migrateOldLastRun(c, list)
        cache = list
        return list
    }

    @Synchronized
    private fun save(c: Context) {
        val list = cache ?: return
        // The list is oldest-first because start() appends, so trimming from index 0 keeps the
        // newest MAX_RUNS runs.
        while (list.size > MAX_RUNS) list.removeAt(0)   // drop oldest
        val arr = JSONArray()
        for (r in list) arr.put(toJson(r))
        // Write to a temp file, then rename it over the real one.
        val tmp = File(c.filesDir, "run_history.json.tmp")
        // The full text goes to a temp file first, so a crash mid-write leaves the previous
        // history file whole.
        tmp.writeText(arr.toString())
        tmp.renameTo(file(c))
    }

    // The most recent run (current one), if any.
    private fun last(c: Context): Run? = runs(c).lastOrNull()

    @Synchronized
    fun start(c: Context, trigger: String, group: String, calls: List<Pair<String, String>>, channel: String = CHANNEL_CALL, kind: String = "") {
        val list = runs(c)
        // Every updater below works only on the last run, so a run still marked Running when a new
        // one starts can never be finished. It is closed as Interrupted here.
        list.lastOrNull()?.let { if (it.result == RUNNING) it.result = INTERRUPTED }
        list.add(Run(System.currentTimeMillis(), trigger, group, RUNNING, 0, -1,
            calls.map { CallRecord(it.first, it.second) }, channel = channel, kind = kind))
        save(c)
    }

    @Synchronized
    fun setCurrent(c: Context, index: Int) {
        val r = last(c) ?: return
        r.current = index
        // An index with no call still updates current but sets no timestamp.
        r.calls.getOrNull(index)?.time = System.currentTimeMillis()   // timestamp = when THIS call was placed
        save(c)
    }

    @Synchronized
    fun currentIndex(c: Context): Int = last(c)?.current ?: -1

    @Synchronized
    fun isRunning(c: Context): Boolean = last(c)?.result == RUNNING

    @Synchronized
    fun callStatus(c: Context, index: Int, status: String) {
        last(c)?.calls?.getOrNull(index)?.let {
            it.status = status
            save(c)
        }
    }

    // Record which SIM a run dials from. Only empty slots are filled, and
    // nothing is written when both values are empty.
    @Synchronized
    fun setSim(c: Context, number: String, label: String) {
        val r = last(c) ?: return
        // The first non-empty SIM values recorded for a run win, and later calls cannot change
        // them.
        if (r.simNumber.isNotEmpty() || r.simLabel.isNotEmpty()) return
        if (number.isEmpty() && label.isEmpty()) return
        r.simNumber = number
        r.simLabel = label
        save(c)
    }

    // Seconds the recipient talked once the call connected (0 if never answered).
    @Synchronized
    fun callTalk(c: Context, index: Int, seconds: Int) {
        last(c)?.calls?.getOrNull(index)?.let {
            it.talk = seconds
            save(c)
        }
    }

    // Save a free-text note on one call of the run that started at [start],
    // then mark the account changed and schedule a sync.
    @Synchronized
    fun setNote(c: Context, start: Long, index: Int, note: String) {
        // Runs are matched by start time, so a note goes to the first run with that exact
        // timestamp.
        runs(c).firstOrNull { it.start == start }?.calls?.getOrNull(index)?.let {
            it.note = note.trim()
            save(c)
            Account.markChanged(c)
            Account.syncSoon(c)
        }
    }

    // Read back a single call's current status. Null if unavailable.
    @Synchronized
    fun callStatusOf(c: Context, index: Int): String? = last(c)?.calls?.getOrNull(index)?.status

    @Synchronized
    fun finish(c: Context, result: String) {
        val r = last(c) ?: return
        r.result = result
        r.end = System.currentTimeMillis()
        save(c)
        // Report the finished run to Usage; failures there are ignored.
        runCatching { Usage.run(c, r) }
    }

    // Newest first. Abandoned "Running" runs older than 1h are marked
    // Interrupted so they don't show as live forever.
    @Synchronized
    fun history(c: Context): List<Run> {
        val now = System.currentTimeMillis()
        return runs(c).asReversed().map { r ->
            if (r.result == RUNNING && now - r.start > STALE_MS) r.result = INTERRUPTED
            r
        }
    }

    @Synchronized
    fun clear(c: Context) {
        val l = runs(c)
        // A live run is kept because setCurrent, callStatus and finish find it through last().
        // Dropping it would make them do nothing.
        val live = l.lastOrNull()?.takeIf { it.result == RUNNING }
        l.clear()
        if (live != null) l.add(live)   // never drop an in-progress run
        save(c)
    }

    // --- serialisation ---
    private fun toJson(r: Run): JSONObject {
        val o = JSONObject()
            .put("start", r.start).put("trigger", r.trigger).put("group", r.group)
            .put("result", r.result).put("simNumber", r.simNumber).put("simLabel", r.simLabel)
            .put("channel", r.channel).put("kind", r.kind)
            .put("end", r.end).put("current", r.current)
        val ca = JSONArray()
        for (x in r.calls) ca.put(JSONObject().put("name", x.name).put("number", x.number)
            .put("time", x.time).put("status", x.status).put("talk", x.talk).put("note", x.note))
        return o.put("calls", ca)
    }

    private fun fromJson(o: JSONObject): Run {
        val ca = o.optJSONArray("calls") ?: JSONArray()
        val calls = ArrayList<CallRecord>()
        for (j in 0 until ca.length()) {
            val x = ca.getJSONObject(j)
            // Older call records stored the name under "room". If neither key is present, the name
            // is "".
            calls.add(CallRecord(x.optString("name", x.optString("room")), x.optString("number"),
                x.optLong("time"), x.optString("status"), x.optInt("talk"), x.optString("note")))
        }
        return Run(o.optLong("start"), o.optString("trigger"), o.optString("group"),
            o.optString("result"), o.optLong("end"), o.optInt("current", -1), calls,
            o.optString("simNumber"), o.optString("simLabel"),
            o.optString("channel", CHANNEL_CALL), o.optString("kind"))
    }

    // One-time migration: if an older build left a "last run" in SharedPreferences,
    // bring it in as the first history item.
    private fun migrateOldLastRun(c: Context, list: MutableList<Run>) {
        val sp = c.getSharedPreferences("roomphones_status", Context.MODE_PRIVATE)
        val start = sp.getLong("start", 0)
        if (start == 0L) return
        val n = sp.getInt("count", 0)
        val calls = ArrayList<CallRecord>()
        for (i in 0 until n) calls.add(CallRecord("Room ${i + 1}", sp.getString("num$i", "") ?: "",
            0, sp.getString("call$i", "") ?: ""))
        list.add(0, Run(start, sp.getString("trigger", "?") ?: "", "",
            sp.getString("result", "?") ?: "", sp.getLong("end", 0), -1, calls))
        // Clearing the old preferences means the migration runs at most once, because start then
        // reads as 0.
        sp.edit().clear().apply()
        // save() returns early while cache is null, so the cache must be set before saving the
        // migrated list.
        cache = list
        save(c)
    }
}
