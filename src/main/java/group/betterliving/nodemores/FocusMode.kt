package group.betterliving.nodemores

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalTime

/**
 * Focus mode: decides how loudly an incoming call may ring. It is active during a
 * run, always, or between set hours. While it is active, a number's 1st call within
 * the window (15 min by default) is silenced, a 2nd call in the window beeps once,
 * and further calls ring normally. Favourites always ring; unknown numbers can be
 * silenced separately. Applied by [FocusScreeningService].
 */
object FocusMode {

    // Per-call level (the enforce decision). RING is the normal behaviour.
    const val RING = 0     // normal ring
    const val SILENT = 1   // no ring (silenced)
    const val BEEP = 2     // silenced, with one short beep played from this phone

    // When Focus is active.
    const val WHEN_RUNS = "runs"      // during a run (default): calm while a run is being read
    const val WHEN_ALWAYS = "always"  // whenever it is switched on
    const val WHEN_HOURS = "hours"    // between from..until

    /**
     * from and until are minutes since midnight (9 * 60 = 09:00); window is in minutes.
     */
    data class Settings(
        val on: Boolean = false,
        val window: Int = 15,
        val unknownSilent: Boolean = false,
        val whenOn: String = WHEN_RUNS,
        val from: Int = 9 * 60,
        val until: Int = 18 * 60,
        val favourites: Set<String> = emptySet(),
    )

    /**
     * Every Focus key, including the attempt memory, lives in this one preferences file.
     */
    private fun prefs(c: Context) = c.getSharedPreferences("roomphones", Context.MODE_PRIVATE)

    fun settings(c: Context): Settings = Settings(
        on = prefs(c).getBoolean("focus_on", false),
        window = prefs(c).getInt("focus_window", 15),
        unknownSilent = prefs(c).getBoolean("focus_unknown_silent", false),
        whenOn = prefs(c).getString("focus_when", WHEN_RUNS) ?: WHEN_RUNS,
        from = prefs(c).getInt("focus_from", 9 * 60),
        until = prefs(c).getInt("focus_until", 18 * 60),
        favourites = prefs(c).getStringSet("focus_favourites", emptySet()) ?: emptySet(),
    )

    fun save(c: Context, s: Settings) {
        prefs(c).edit()
            .putBoolean("focus_on", s.on)
            .putInt("focus_window", s.window)
            .putBoolean("focus_unknown_silent", s.unknownSilent)
            .putString("focus_when", s.whenOn)
            .putInt("focus_from", s.from)
            .putInt("focus_until", s.until)
            .putStringSet("focus_favourites", s.favourites)
            .apply()
    }

    /**
     * Favourites are stored and matched under CallHistory.key, the same key that level uses, so
     * both must keep using it.
     */
    fun isFavourite(c: Context, number: String): Boolean = settings(c).favourites.contains(CallHistory.key(number))

    fun setFavourite(c: Context, number: String, on: Boolean) {
        val s = settings(c)
        val k = CallHistory.key(number)
        // Read-modify-write of the whole Settings; a concurrent save of other fields can overwrite
        // this one.
        save(c, s.copy(favourites = if (on) s.favourites + k else s.favourites - k))
    }

    /**
     * Is Focus mode in effect RIGHT NOW? Pure, so it needs no context.
     * [running] is "a run is being read right now"; [now] is the time of day.
     */
    fun active(s: Settings, running: Boolean, now: LocalTime): Boolean = when {
        !s.on -> false
        s.whenOn == WHEN_ALWAYS -> true
        s.whenOn == WHEN_HOURS -> {
            // Minutes since midnight, e.g. 13:30 gives 810.
            val m = now.hour * 60 + now.minute
            // The range is half-open. If from > until, it wraps past midnight: from 1320 (22:00)
            // and until 420 (07:00) are active at 23:00 and at 06:59, but not at 07:00. If from ==
            // until, Focus is never active.
            if (s.from <= s.until) m in s.from until s.until else (m >= s.from || m < s.until)
        }
        else -> running // WHEN_RUNS (and any unknown value)
    }

    /**
     * Decide this CALL's level from the number's repeat calls within the window. Pure.
     * Favourites ring normally; unknown numbers may be silenced. Otherwise the 1st call
     * in the window is silenced (SILENT), the 2nd beeps (BEEP), and a 3rd or later rings
     * (RING). [earlier] is this number's attempt timestamps BEFORE this call; [now] is
     * now (ms).
     */
    fun level(s: Settings, number: String, known: Boolean, earlier: List<Long>, now: Long): Int {
        // Favourites are checked first, so a favourite that is not in the phonebook still rings.
        if (s.favourites.contains(CallHistory.key(number))) return RING
        if (!known && s.unknownSilent) return SILENT
        // A window of 15 gives 900000 ms. This counts attempts in [now - 900000, now), so a
        // timestamp equal to now is not counted.
        val inWindow = earlier.count { it >= now - s.window * 60_000L && it < now }
        return when (inWindow) {
            0 -> SILENT
            1 -> BEEP
            else -> RING
        }
    }

    /** Words for a level, as the call appears in the log. */
    fun levelLabel(level: Int): String = when (level) {
        SILENT -> "Silenced by Focus mode"
        BEEP -> "Beeped (Focus mode)"
        else -> ""
    }

    fun ordinal(n: Int): String = when (n) {
        1 -> "1st"
        2 -> "2nd"
        3 -> "3rd"
        else -> "${n}th"
    }

    // ---- repeat-call memory, kept in preferences; entries older than an hour are dropped ----

    @Synchronized
    private fun attempts(c: Context): JSONObject =
        runCatching { JSONObject(prefs(c).getString("focus_attempts", "{}") ?: "{}") }
            .getOrDefault(JSONObject())

    /** This number's recorded attempt timestamps (every call attempt counts, for the repeat window). */
    @Synchronized
    fun earlier(c: Context, number: String): List<Long> = attempts(c).optJSONArray(CallHistory.key(number))
        ?.let { a -> (0 until a.length()).map { a.optJSONObject(it)?.optLong("t") ?: 0L } }
        ?: emptyList()

    /** Record an attempt and its level; drop anything >1h old. */
    @Synchronized
    fun remember(c: Context, number: String, now: Long, level: Int) {
        val all = attempts(c)
        // The whole blob is rebuilt each time, which prunes every number, not just this one.
        val fresh = JSONObject()
        for (k in all.keys()) {
            val arr = all.optJSONArray(k) ?: continue
            val keep = JSONArray()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Only the last hour is kept, so a window longer than 60 minutes still counts at
                // most one hour of attempts.
                if (o.optLong("t") > now - 60 * 60_000L) keep.put(o)
            }
            // Numbers with no fresh entries are dropped from the blob.
            if (keep.length() > 0) fresh.put(k, keep)
        }
        val key = CallHistory.key(number)
        val arr = fresh.optJSONArray(key) ?: JSONArray()
        arr.put(JSONObject().put("t", now).put("level", level))
        fresh.put(key, arr)
        prefs(c).edit().putString("focus_attempts", fresh.toString()).apply()
    }

    // Recently-decided level per number, in memory only.
    private val lastLevels = mutableMapOf<String, Pair<Long, Int>>()

    @Synchronized
    fun noteLevel(number: String, level: Int) {
        // This map is in memory only, so after the process restarts levelFor returns RING.
        lastLevels[CallHistory.key(number)] = System.currentTimeMillis() to level
    }

    /** The level just decided for this number (valid for a couple of minutes), else RING. */
    @Synchronized
    fun levelFor(number: String): Int {
        val pair = lastLevels[CallHistory.key(number)]
        // An entry is valid for 2 minutes after noteLevel.
        val valid = pair != null && pair.first > System.currentTimeMillis() - 2 * 60_000L
        return if (valid) pair!!.second else RING
    }
}
