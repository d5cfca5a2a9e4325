/*
 * Loads run profiles from two JSON arrays, one from Remote and one kept in SharedPreferences, and
 * merges them with the user's own listed first. Every entry passes through fromJson, which fills
 * in defaults and clamps out-of-range numbers. saveMine and deleteMine read the stored list,
 * change it and rewrite the whole array. copyOf makes user-owned duplicates whose ids come from a
 * timestamp. Plan floors are minimum ring and pause seconds: fits and neededPlan test a profile
 * against them, and clamp and applyTo raise its speeds to meet them.
 */
package group.betterliving.nodemores

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Run profiles: presets shipped by the admin via remote config, plus the
 * user's own copies of them.
 *
 * Pure logic; storage is a small JSON array in SharedPreferences.
 */
object RunProfiles {

    /**
     * copyOf builds ids in this form, such as "mine-1700" for a now of 1700.
     */
    const val MINE_PREFIX = "mine-"

    /** A named, editable run recipe. */
    data class Profile(
        val id: String,
        val name: String,
        val icon: String,
        val from: String,           // gradient start colour, hex
        val to: String,             // gradient end colour, hex
        val purpose: String,
        val ringSeconds: Int,
        val pauseSeconds: Int,
        val order: String = "listed",
        val retry: Int = 0,             // 0..2 when read from JSON
        val timeLimitMinutes: Int = 0,  // never negative when read from JSON
        // True for the user's own profiles; not part of the stored JSON.
        val mine: Boolean = false,
        val copiedFrom: String = "",
    ) {
        /**
         * Every field except mine is written, so fromJson must be told by its caller whether the
         * profile is the user's.
         */
        fun toJson(): JSONObject = JSONObject()
            .put("id", id).put("name", name).put("icon", icon)
            .put("from", from).put("to", to).put("purpose", purpose)
            .put("ringSeconds", ringSeconds).put("pauseSeconds", pauseSeconds)
            .put("order", order).put("retry", retry)
            .put("timeLimitMinutes", timeLimitMinutes)
            .put("copiedFrom", copiedFrom)
    }

    /**
     * A stored retry of 5 reads back as 2 and -1 as 0. A timeLimitMinutes of -3 reads back as 0. A
     * missing ringSeconds defaults to 20 and a missing pauseSeconds to 5.
     */
    fun fromJson(o: JSONObject, mine: Boolean): Profile? {
        // A profile without an id is dropped here, and list then skips it.
        val id = o.optString("id").ifBlank { return null }
        return Profile(
            id = id,
            name = o.optString("name").ifBlank { id },
            icon = o.optString("icon"),
            from = o.optString("from", "#3d2a78"),
            to = o.optString("to", "#22163f"),
            purpose = o.optString("purpose"),
            ringSeconds = o.optInt("ringSeconds", 20),
            pauseSeconds = o.optInt("pauseSeconds", 5),
            order = o.optString("order", "listed"),
            retry = o.optInt("retry").coerceIn(0, 2),
            timeLimitMinutes = o.optInt("timeLimitMinutes").coerceAtLeast(0),
            mine = mine,
            copiedFrom = o.optString("copiedFrom"),
        )
    }

    /**
     * A null array gives an empty list, and entries that are not JSON objects are skipped.
     */
    private fun list(arr: JSONArray?, mine: Boolean) =
        (arr ?: JSONArray()).let { a ->
            (0 until a.length()).mapNotNull { i -> a.optJSONObject(i)?.let { fromJson(it, mine) } }
        }

    /** Profiles shipped by the admin. */
    fun admin(c: Context): List<Profile> = list(Remote.runProfiles(c), mine = false)

    /**
     * Text stored under this key that cannot be parsed as an array is treated as no profiles at
     * all.
     */
    private const val PREF_MINE = "run_profiles_mine"

    /** The user's own copied/edited profiles. */
    fun mine(c: Context): List<Profile> =
        list(
            c.getSharedPreferences("roomphones", Context.MODE_PRIVATE)
                .getString(PREF_MINE, null)?.let { runCatching { JSONArray(it) }.getOrNull() },
            mine = true,
        )

    /** The user's own first, then the admin's. */
    fun all(c: Context): List<Profile> = mine(c) + admin(c)

    /**
     * mine comes first in all, so a user profile that shares an id with an admin one shadows it.
     */
    fun get(c: Context, id: String): Profile? =
        if (id.isBlank()) null else all(c).firstOrNull { it.id == id }

    /**
     * Upsert by id: unknown ids are added, known ones replaced; the stored
     * profile is always flagged `mine`.
     */
    fun saveMine(c: Context, p: Profile) {
        // A replaced profile is removed and appended, so after an edit it moves to the end of the
        // stored order.
        write(c, mine(c).filter { it.id != p.id } + p.copy(mine = true))
    }

    fun deleteMine(c: Context, id: String) {
        // An unknown id leaves the list as it was, but the array is still rewritten.
        write(c, mine(c).filter { it.id != id })
    }

    /**
     * The whole array is replaced each time, and apply() writes it to disk asynchronously.
     */
    private fun write(c: Context, list: List<Profile>) {
        c.getSharedPreferences("roomphones", Context.MODE_PRIVATE).edit()
            .putString(PREF_MINE, JSONArray().apply { list.forEach { put(it.toJson()) } }.toString())
            .apply()
    }

    /**
     * A user-owned copy with a fresh id that remembers the source id; copies
     * of the user's own profiles get " (copy)" appended to the name.
     */
    fun copyOf(p: Profile, now: Long = System.currentTimeMillis()): Profile =
        p.copy(id = "mine-$now", name = p.name + if (p.mine) " (copy)" else "",
            mine = true, copiedFrom = p.id)

    /** Minimum ring and pause seconds. Either may be absent. */
    data class Floors(val ringSeconds: Int?, val pauseSeconds: Int?)

    /** Each plan's name with its floors. */
    fun planFloors(c: Context): List<Pair<String, Floors>> =
        Remote.plans(c).map {
            // A null from number means the plan sets no floor for that speed, and fits then
            // accepts any value.
            it.name to Floors(it.number("calls.ring_seconds"), it.number("calls.pause_seconds"))
        }

    /** The first listed plan whose floors the profile's speeds clear (null
     *  = none of them). */
    fun neededPlan(p: Profile, plans: List<Pair<String, Floors>>): String? =
        plans.firstOrNull { (_, f) -> fits(p, f) }?.first

    /** Do the profile's speeds clear the floors? */
    fun fits(p: Profile, f: Floors): Boolean =
        (f.ringSeconds == null || p.ringSeconds >= f.ringSeconds) &&
            (f.pauseSeconds == null || p.pauseSeconds >= f.pauseSeconds)

    /** Bring speeds up to the floors (only ever raises). */
    fun clamp(p: Profile, f: Floors): Profile =
        p.copy(ringSeconds = maxOf(p.ringSeconds, f.ringSeconds ?: 0),
            pauseSeconds = maxOf(p.pauseSeconds, f.pauseSeconds ?: 0))

    /** The phone's current plan floors. */
    fun floors(c: Context): Floors =
        Floors(Remote.planRingSeconds(c), Remote.planPauseSeconds(c))

    /** Puts the profile's order and clamped speeds into the schedule. */
    fun applyTo(s: Schedule, p: Profile, f: Floors): Schedule {
        // With floors of 20 ring and 5 pause, a ring of 15 becomes 20, while a pause of 8 stays 8.
        val clamped = clamp(p, f)
        return s.copy(order = clamped.order, pauseSeconds = clamped.pauseSeconds, ringSeconds = clamped.ringSeconds)
    }
}
