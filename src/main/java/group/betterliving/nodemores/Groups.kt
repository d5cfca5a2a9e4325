package group.betterliving.nodemores

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * The groups this room knows, stored as one JSON array in prefs.
 * Installs from before groups existed are migrated once into "My group",
 * keeping their numbers and time.
 */
object Groups {

    /**
     * The outcome of adding one member by hand. LimitReached carries the limit that was hit.
     */
    sealed class AddResult {
        object Added : AddResult()
        object Duplicate : AddResult()
        object Invalid : AddResult()
        class LimitReached(val max: Int) : AddResult()
    }

    /** A member we might want to call — typed by hand (`name` = `number`), or
     *  imported with a first name and SIM choices.
     *  Rota: `more` can carry `{"rotaDay":"Mon"}`. */
    data class Contact(
        val name: String,
        val number: String,
        /** Every other stored field, round-tripped untouched so unknown
         *  fields are never lost locally. */
        val more: String = "{}",
        val firstName: String = "",
        val simCall: String = "",
        val simSms: String = "",
        val source: String = SOURCE_TYPED,
        val ref: String = "",
        val edited: Boolean = false,
        val updated: Long = 0L
    ) {
        /** Rota host: the weekday carried in `rotaDay` (1 = Monday .. 7 = Sunday). */
        val rotaWeekday: Int?
            get() = try {
                // A missing rotaDay reads as "", which weekday turns into null. Unparsable more
                // also gives null.
                weekday(JSONObject(more).optString("rotaDay"))
            } catch (e: Exception) {
                null
            }
        /** The name a message starts with: the imported first name, else
         *  the first word of the name when it has a letter, else "friend". */
        val first: String
            get() = firstName.ifBlank {
                // "  Ann Lee" gives "Ann", and "123 456" gives "friend".
                name.trim().substringBefore(' ').takeIf { w -> w.any { it.isLetter() } }
                    ?: "friend"
            }
        /** "phone" → the Phone badge; "google:<account>" → the Google badge;
         *  anything else → Typed. */
        val sourceLabel: String
            get() = when {
                source == SOURCE_PHONE -> "Phone"
                // "google:work" shows as "Google · work".
                source.startsWith(SOURCE_GOOGLE) ->
                    "Google · " + source.removePrefix(SOURCE_GOOGLE)
                else -> "Typed"
            }
    }

    /** One repeating call in a rota. */
    data class RotaDay(
        val day: Int,          // 1 = Monday .. 7 = Sunday
        val host: String,
        val hour: Int,
        val minute: Int,
        val name: String = ""
    ) {
        /**
         * Hour 9 and minute 5 give "09:05".
         */
        val time: String get() = "%02d:%02d".format(hour, minute)
        fun toJson(): JSONObject = JSONObject()
            .put("day", day).put("host", host).put("hour", hour)
            .put("minute", minute).put("name", name)
    }

    data class Group(
        val id: Int,
        val name: String,
        val scheduled: Boolean,
        val members: List<Contact>,
        val schedules: List<Schedule> = emptyList(),
        val linked: Boolean = false,
        /** Group-level fields this room doesn't know, passed through untouched. */
        val more: String = "{}"
    ) {
        fun schedule(id: Int): Schedule? = schedules.find { it.id == id }
        /** The first schedule that is on, else the first one. */
        val main: Schedule? get() = schedules.find { it.on } ?: schedules.firstOrNull()
    }

    /** Day column on the group screen: 1 = Monday .. 7 = Sunday. */
    val WEEKDAYS = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

    /** A weekday from `rotaDay` text: "Tuesday" / "Tue" / "2" → 1..7.
     *  Null when it isn't one. */
    fun weekday(text: String): Int? {
        val t = text.trim().lowercase()
        if (t.isEmpty()) return null
        // A number outside 1..7 is rejected outright, not tried as a name, so "8" gives null.
        t.toIntOrNull()?.let { return if (it in 1..7) it else null }
        // Only the first two letters count: "Tuesday", "tue" and "tu" all give 2, while "t" gives
        // null.
        val idx = listOf("mo", "tu", "we", "th", "fr", "sa", "su")
            .indexOf(t.take(2))
        return if (idx >= 0) idx + 1 else null
    }

    /** The default message; {first_name}, {group} and {time} are filled in
     *  by messageFor. Messages are cut at MAX_MESSAGE (3 SMS segments). */
    const val DEFAULT_MESSAGE =
        "Dear {first_name}, {group} starts at {time}. Would you like to join? See you there!"
    /**
     * 3 × 153 characters, the GSM-7 payload of one segment in a multi-part SMS.
     */
    const val MAX_MESSAGE = 459

    const val DEFAULT_CALLBACK_MESSAGE =
        "Hi {first_name}, I called you for {group}. Please call me back."

    /** Member "source": SOURCE_TYPED = typed by hand, SOURCE_PHONE = the
     *  device address book, "google:<account>" = Google contacts. */
    const val SOURCE_GOOGLE = "google:"
    const val SOURCE_PHONE = "phone"
    const val SOURCE_TYPED = "typed"

    fun messageFor(template: String, groupName: String, c: Contact, time: String): String {
        // A blank template falls back to the default. "{name}" is still replaced so older
        // templates keep working.
        val base = template.ifBlank { DEFAULT_MESSAGE }
        return base
            .replace("{first_name}", c.first)
            .replace("{name}", c.first)      // older templates
            .replace("{group}", groupName)
            .replace("{time}", time)
    }

    const val MODE_RING = "ring"
    const val MODE_ROLL_CALL = "rollcall"
    const val ORDER_LISTED = "listed"
    const val ORDER_LEAST = "least"
    const val ORDER_NOT_REACHED = "notreached"
    const val ORDER_RANDOM = "random"
    const val ORDER_ALPHA = "alpha"
    /** SIM choice: ask each time, or a fixed slot 1/2. */
    const val SIM_ASK = "ask"
    const val SIM_1 = "1"
    const val SIM_2 = "2"
    const val CHANNEL_SMS = "sms"
    const val CHANNEL_CALL = "call"

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences("roomphones", Context.MODE_PRIVATE)

    fun load(c: Context): List<Group> {
        // A missing "groups" key is the only trigger for migration. Entries that aren't objects
        // are skipped, so one bad entry can't hide the other groups from the next save. Stored
        // text that fails to parse gives an empty list and is left as it is until the next save.
        val s = prefs(c).getString("groups", null) ?: return migrateFromContactList(c)
        return try {
            val a = JSONArray(s)
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(::fromJson) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun get(c: Context, id: Int): Group? = load(c).firstOrNull { it.id == id }

    private fun save(c: Context, list: List<Group>) {
        val a = JSONArray()
        for (g in list) a.put(toJson(g))
        // apply() writes asynchronously, but later reads in this process already see the new
        // value.
        prefs(c).edit().putString("groups", a.toString()).apply()
        Account.markChanged(c)
        Account.syncSoon(c)
    }

    /** The stored list as JSON text, "[]" when there is none. */
    fun raw(c: Context): String =
        prefs(c).getString("groups", null) ?: "[]"

    /** Replace the whole stored list. Does not mark the data as changed,
     *  so it is not synced back. */
    fun replaceRaw(c: Context, json: String) {
        // The text is not checked. Anything that isn't a JSON array makes load return an empty
        // list.
        prefs(c).edit().putString("groups", json).apply()
    }

    /** Applies [change] to the group with this id and saves the list. */
    fun edit(c: Context, id: Int, change: (Group) -> Group) =
        save(c, load(c).map { if (it.id == id) change(it) else it })

    /** Comparable form of a member number: its digits, keeping a leading "+". */
    fun normalize(number: String): String =
        number.trim().filter { it.isDigit() }.let {
            // Digits only, with "+" kept only when it leads. "+1 (555) 123" gives "+1555123", and
            // a "+" anywhere else is dropped.
            if (number.trim().startsWith("+")) "+$it" else it
        }

    /** Why a new group's name can't be saved, or null when it can. */
    fun nameProblem(c: Context, name: String, exceptId: Int = -1): String? = when {
        name.isBlank() -> "Enter a group name"
        // Names are compared trimmed and ignoring case. exceptId lets a group keep its own name
        // when renamed.
        load(c).any { it.id != exceptId && it.name.equals(name.trim(), ignoreCase = true) } ->
            "A group with that name already exists"
        else -> null
    }

    /** A brand-new group with the next free id. Null at the plan's group
     *  limit. New groups start linked when that setting is on. */
    fun create(
        c: Context, name: String, hour: Int = 9, minute: Int = 0,
        members: List<Contact> = emptyList(), schedules: List<Schedule>? = null
    ): Group? {
        val groups = load(c)
        // Null at the group limit, before anything is saved.
        if (groups.size >= Limits.maxGroups(c)) return null
        // Linked only when the setting is on and the "contacts.list" feature is not switched off.
        val linked = prefs(c).getBoolean("new_groups_linked", false) &&
            !Remote.featureOff(c, "contacts.list")
        val group = Group(
            id = (groups.maxOfOrNull { it.id } ?: 0) + 1,
            name = name.trim(),
            scheduled = false,
            members = members,
            schedules = schedules ?: listOf(Schedule(id = 1, hour = hour, minute = minute)),
            linked = linked
        )
        save(c, groups + group)
        return group
    }

    /** A copy of a group under another name — same people, same schedules. */
    fun copy(c: Context, id: Int, name: String): Group? {
        val src = get(c, id) ?: return null
        return create(
            c, name, members = src.members,
            schedules = src.schedules
        )
    }

    fun delete(c: Context, id: Int) =
        save(c, load(c).filter { it.id != id })

    fun rename(c: Context, id: Int, name: String) =
        edit(c, id) { it.copy(name = name.trim()) }

    fun setScheduled(c: Context, id: Int, on: Boolean) =
        edit(c, id) { it.copy(scheduled = on) }

    fun setLinked(c: Context, id: Int, linked: Boolean) =
        edit(c, id) { it.copy(linked = linked) }

    /** Replace the whole member list. */
    fun setMembers(c: Context, id: Int, members: List<Contact>) =
        edit(c, id) { it.copy(members = members) }

    /** Append a schedule, or overwrite the one with the same id in place (so
     *  re-saving keeps its position). The message is trimmed and cut to
     *  MAX_MESSAGE, the rota sorted by day and time. */
    fun putSchedule(c: Context, id: Int, s: Schedule) =
        edit(c, id) { g ->
            val clean = s.copy(
                message = s.message.trim().take(Groups.MAX_MESSAGE),
                rota = s.rota.sortedWith(compareBy({ it.day }, { it.hour }, { it.minute }))
            )
            // Matching ids are replaced in place, so the list order is kept; a new id goes to the
            // end.
            g.copy(schedules = if (g.schedules.any { it.id == s.id })
                g.schedules.map { if (it.id == s.id) clean else it }
            else g.schedules + clean)
        }

    fun removeSchedule(c: Context, id: Int, scheduleId: Int) =
        edit(c, id) { g -> g.copy(schedules = g.schedules.filterNot { it.id == scheduleId }) }

    /** The first id in 1..39 no schedule of the group uses, or null. */
    fun newScheduleId(g: Group): Int? =
        (1..39).firstOrNull { cand -> g.schedules.none { it.id == cand } }

    /** Add one member by hand — dedup by normalized number, cap at the
     *  plan's member limit. Name defaults to the number when blank. */
    fun addMember(c: Context, id: Int, name: String, number: String): AddResult {
        // Fewer than 3 digits is no number.
        if (normalize(number).count { it.isDigit() } < 3) return AddResult.Invalid
        val g = get(c, id) ?: return AddResult.Invalid
        // Duplicates are checked before the limit, so a repeated number at the limit reports
        // Duplicate.
        if (g.members.any { normalize(it.number) == normalize(number) }) return AddResult.Duplicate
        val max = Limits.maxMembers(c)
        if (g.members.size >= max) return AddResult.LimitReached(max)
        // The number is stored trimmed, not normalized. Matching always goes through normalize.
        setMembers(c, id, g.members + Contact(name.trim().ifBlank { number.trim() }, number.trim()))
        return AddResult.Added
    }

    /** Apply [change] to the members with this (normalized) number. */
    fun updateMember(c: Context, id: Int, number: String, change: (Contact) -> Contact) =
        edit(c, id) { g ->
            g.copy(members = g.members.map {
                if (normalize(it.number) == normalize(number)) change(it) else it
            })
        }

    /** Drop members from a group by number. */
    fun removeMembers(c: Context, id: Int, numbers: Collection<String>) {
        // Both sides are normalized, so formatting differences don't stop a match.
        val wanted = numbers.map { normalize(it) }.toSet()
        edit(c, id) { g ->
            g.copy(members = g.members.filterNot { normalize(it.number) in wanted })
        }
    }

    /** Import: append members, skipping numbers already in the group; cap at
     *  the plan's member limit. Returns how many were actually added. */
    fun addPeople(c: Context, to: Int, people: List<Contact>): Int {
        val g = get(c, to) ?: return 0
        val seen = g.members.map { normalize(it.number) }.toMutableSet()
        // add() is false for numbers already in the group and for repeats within the import, so
        // only the first of each is kept.
        val fresh = people.filter { seen.add(normalize(it.number)) }
        // Zero when the group is already over the limit, for example 12 members under a limit of
        // 10.
        val room = (Limits.maxMembers(c) - g.members.size).coerceAtLeast(0)
        val take = fresh.take(room)
        // Saving only when something was added avoids marking the data changed and syncing for
        // nothing.
        if (take.isNotEmpty()) setMembers(c, to, g.members + take)
        return take.size
    }

    /** Only the first max_groups groups of the plan may run. */
    fun isActive(c: Context, id: Int): Boolean {
        val i = load(c).indexOfFirst { it.id == id }
        // Goes by position in the stored list, not by id. With a limit of 2, the group at index 2
        // is inactive until one before it is deleted.
        return i in 0 until Limits.maxGroups(c)
    }

    /** Who to phone: the group's members, capped to the plan's member limit,
     *  in the order the schedule picks. */
    fun toCall(c: Context, g: Group, s: Schedule?): List<Contact> {
        // The cap comes before ordering, so members past the limit are never called, even if they
        // were missed last time.
        var v = g.members.take(Limits.maxMembers(c))
        // A roll call for those not reached leaves out whoever was reached since its start day.
        if (s != null && s.isRollCall() && s.who == RollCall.WHO_NOT_REACHED)
            v = RollCall.notReached(v, CallHistory.all(c), RollCall.sinceMillis(s.since, LocalDate.now()))
        v = when (s?.order) {
            // Whoever wasn't reached in the last finished run goes first.
            ORDER_NOT_REACHED -> {
                // The last run is matched by group name, so a renamed group finds no earlier
                // history. Runs still marked "Running" are skipped.
                val hist = RunStatus.history(c).firstOrNull { it.group == g.name && it.result != "Running" }
                val missed = hist?.calls
                    ?.filterNot { RunStatus.reached(it.status) }
                    ?.map { normalize(it.number) }?.toSet() ?: emptySet()
                // sortedBy is stable: missed members keep their listed order at the front, and
                // everyone else follows in order.
                v.sortedBy { if (normalize(it.number) in missed) 0 else 1 }
            }
            ORDER_RANDOM -> v.shuffled()
            ORDER_ALPHA -> v.sortedBy { it.name.lowercase() }
            ORDER_LEAST -> CallHistory.leastContacted(v, CallHistory.all(c), System.currentTimeMillis())
            else -> v // listed
        }
        return v
    }

    // --- (de)serialization --------------------------------------------------
    // Known fields are stored flat; every other key is kept in `more` and
    // written back unchanged.

    /** Group keys this app reads; other keys ride along in `more`. */
    private val GROUP_KEYS = setOf(
        "id", "name", "hour", "minute", "scheduled", "order", "mode", "sim",
        "channel", "message", "rota", "remindBefore", "members", "schedules",
        "linked")
    private val CONTACT_KEYS = setOf(
        "name", "number", "firstName", "simCall", "simSms", "source", "ref",
        "edited", "updated")

    /** The fields of [o] not in [known], as JSON text. */
    private fun moreOf(o: JSONObject, known: Set<String>): String {
        val extra = JSONObject()
        val keys = o.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            if (k !in known) extra.put(k, o.get(k))
        }
        return extra.toString()
    }

    /** The stored extra fields as an object, empty when unparsable. */
    private fun withMore(more: String): JSONObject =
        try { JSONObject(more) } catch (e: Exception) { JSONObject() }

    /**
     * Known fields are put after the extras, so they always win over any same-named key left in
     * more.
     */
    fun contactJson(m: Contact): JSONObject = withMore(m.more).apply {
        put("name", m.name); put("number", m.number); put("firstName", m.firstName)
        put("simCall", m.simCall); put("simSms", m.simSms); put("source", m.source)
        put("ref", m.ref); put("edited", m.edited); put("updated", m.updated)
    }

    fun contactOf(m: JSONObject): Contact = Contact(
        name = m.optString("name"),
        number = m.optString("number"),
        more = moreOf(m, CONTACT_KEYS),
        firstName = m.optString("firstName"),
        simCall = m.optString("simCall"),
        simSms = m.optString("simSms"),
        source = m.optString("source", SOURCE_TYPED),
        ref = m.optString("ref"),
        edited = m.optBoolean("edited"),
        updated = m.optLong("updated")
    )

    private fun toJson(g: Group): JSONObject = withMore(g.more).apply {
        put("id", g.id); put("name", g.name)
        put("scheduled", g.scheduled); put("linked", g.linked)
        // Flat keys such as "hour" or "rota" are in GROUP_KEYS, so they are dropped from more; a
        // saved group always carries a "schedules" array instead.
        put("schedules", JSONArray().apply { g.schedules.forEach { put(it.toJson()) } })
        put("members", JSONArray().apply { g.members.forEach { put(contactJson(it)) } })
    }

    /** Tolerant parse: anything that isn't a day 1..7 is skipped. */
    fun rotaOf(arr: JSONArray?): List<RotaDay> =
        List(arr?.length() ?: 0) { i ->
            val o = arr!!.optJSONObject(i)
            // Entries that aren't objects become null and are filtered out. A missing hour
            // defaults to 19, unlike the flat group hour's 9.
            if (o == null) null
            else RotaDay(o.optInt("day"), o.optString("host"),
                o.optInt("hour", 19), o.optInt("minute"), o.optString("name"))
                .takeIf { it.day in 1..7 }
        }.filterNotNull()

    private fun fromJson(o: JSONObject): Group {
        val ma = o.optJSONArray("members") ?: JSONArray()
        val members = (0 until ma.length()).mapNotNull { ma.optJSONObject(it)?.let(::contactOf) }
        // Data without a schedules array keeps its settings in flat group
        // fields: build one daily schedule from them.
        val schedules = o.optJSONArray("schedules")?.let { sa ->
            (0 until sa.length()).mapNotNull { sa.optJSONObject(it)?.let(Schedule::fromJson) }
        } ?: run {
            val rota = rotaOf(o.optJSONArray("rota"))
            val ch = o.optString("channel", CHANNEL_CALL)
            // A non-empty rota wins over the SMS channel, which wins over the stored mode.
            val mode = when {
                rota.isNotEmpty() -> "rota"
                ch == CHANNEL_SMS -> "sms"
                else -> o.optString("mode", MODE_RING)
            }
            // The legacy schedule repeats daily from today and flashes only in ring mode.
            listOf(Schedule(
                id = 1, on = true,
                hour = o.optInt("hour", 9), minute = o.optInt("minute"),
                repeat = Repeat("daily", start = LocalDate.now()), mode = Schedule.modeOf(mode),
                remindBy = ch, order = o.optString("order", ORDER_LISTED),
                sim = o.optString("sim", SIM_ASK),
                message = o.optString("message", "").ifBlank { DEFAULT_MESSAGE },
                rota = rota, remindBefore = o.optInt("remindBefore", 5),
                ringOnly = mode == MODE_RING))
        }
        return Group(
            id = o.optInt("id"), name = o.optString("name"),
            scheduled = o.optBoolean("scheduled"),
            members = members,
            schedules = schedules,
            linked = o.optBoolean("linked"),
            more = moreOf(o, GROUP_KEYS)
        )
    }

    /**
     * One-time conversion from the prefs the app held before groups existed:
     * a "contacts" JSON list, else the numbered n0..n4 keys, plus the "time"
     * and "next_at" of the old alarm. A pending alarm makes the new group
     * scheduled. The old keys are cleared afterwards so this runs once.
     */
    private fun migrateFromContactList(c: Context): List<Group> {
        val p = prefs(c)

        val contacts: List<Contact>
        val legacy = p.getString("contacts", null)
        if (legacy != null) {
            contacts = try {
                val a = JSONArray(legacy)
                // A single bad entry makes the whole legacy list empty.
                List(a.length()) { val m = a.getJSONObject(it); Contact(m.optString("name"), m.optString("number")) }
            } catch (e: Exception) {
                emptyList()
            }
        } else {
            // Numbered keys: skip blank slots and repeated numbers.
            val seen = mutableSetOf<String>()
            // Repeated numbers are compared normalized, so "+1 555" and "+1555" count once.
            contacts = (0 until LEGACY_MAX_NUMBERS).mapNotNull { i ->
                val n = p.getString("n$i", "")?.trim().orEmpty()
                if (n.isBlank()) null
                else if (seen.add(normalize(n))) Contact(n, n) else null
            }
        }

        val scheduled = p.getLong("next_at", 0L) > 0L
        // "7:30" gives 7 and 30. Parts that are missing or out of range fall back to 9 and 0, so
        // "25:00" gives 9:00.
        val daily = (p.getString("time", "09:00") ?: "").split(":")

        // No group is made when there are no numbers and no alarm was pending.
        val groups = if (contacts.isEmpty() && !scheduled) emptyList()
        else listOf(
            Group(id = 1, name = "My group", scheduled = scheduled, members = contacts,
                schedules = listOf(
                    Schedule(
                        id = 1,
                        hour = daily.getOrNull(0)?.toIntOrNull()?.takeIf { it in 0..23 } ?: 9,
                        minute = daily.getOrNull(1)?.toIntOrNull()?.takeIf { it in 0..59 } ?: 0,
                        ringOnly = true
                    ))
            )
        )
        // Saving even an empty list writes "[]" under "groups", so load finds the key next time
        // and this migration never runs again.
        save(c, groups)
        ScheduleReceiver.cancelLegacy(c)

        p.edit().remove("contacts").remove("time").remove("next_at")
            .remove("admin_max_numbers").apply {
            // Clears the fixed slots n0..n4, the same five LEGACY_MAX_NUMBERS reads above.
            for (i in 0 until LEGACY_MAX_NUMBERS) remove("n$i")
        }.apply()
        return groups
    }

    private const val LEGACY_MAX_NUMBERS = 5   // slots n0..n4
}
