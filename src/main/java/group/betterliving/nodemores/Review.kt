/*
 * Keeps the review list as JSON in the app's files directory. Pure functions parse, format and
 * toggle items, and the device functions read the file, apply one of those and write the result
 * back. Every write goes through save, which reads the file again and skips the write when parse
 * returns null, so a newer-format list is left as it is. The read-modify-write methods are
 * synchronized on this object so they do not interleave, and items are matched by group plus
 * CallHistory.key of the number, not by the raw string.
 */
package group.betterliving.nodemores

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The **review list**: numbers the app holds for a person to act on, stored in
 * its own file.
 *
 * Keyed by group and number: the same number can be pending under one label and
 * nothing under another, and clearing one must not clear the other.
 */
object Review {
    /**
     * Written into every file. A stored format above this makes parse return null.
     */
    const val FORMAT = 1

    const val OUT_OF_SERVICE = "out_of_service"

    const val NEVER_ANSWERS = "never_answers"

    const val WANTS_OFF = "wants_off"

    /**
     * Parse drops any item whose tag is not in this list, so a new tag must be added here before
     * it can be stored.
     */
    val TAGS = listOf(OUT_OF_SERVICE, NEVER_ANSWERS, WANTS_OFF)

    data class Item(
        val group: Int,
        val number: String,
        /** What the person was called when this was set. */
        val name: String,
        val tag: String,
        val at: Long,
    )

    private const val FILE = "review.json"

    /** The word shown to a person. */
    fun label(tag: String): String = when (tag) {
        OUT_OF_SERVICE -> "Out of service"
        NEVER_ANSWERS -> "Never answers"
        else -> "Wants off list"
    }

    // --- Pure: parsing and modelling, no Android types. ---

    /**
     * A missing or unreadable list is empty, but a list written by a newer
     * format is `null`. The caller must then refuse to write.
     */
    fun parse(text: String?): List<Item>? {
        if (text.isNullOrBlank()) return emptyList()
        return try {
            val root = JSONObject(text)
            // A file with no "format" key counts as format 1 and is read normally.
            if (root.optInt("format", 1) > FORMAT) return null
            val array = root.optJSONArray("items") ?: JSONArray()
            (0 until array.length()).map {
                // An entry that is not a JSON object throws here. The opt calls fill missing
                // fields with 0 or an empty string, and the filter below then drops items with a
                // blank number.
                val o = array.getJSONObject(it)
                Item(
                    group = o.optInt("group"),
                    number = o.optString("number"),
                    name = o.optString("name"),
                    tag = o.optString("tag"),
                    at = o.optLong("at"),
                )
            }.filter { it.tag in TAGS && it.number.isNotBlank() }
        } catch (e: Exception) {
            // Malformed JSON gives an empty list, not null, so unlike a newer format it does not
            // block a later save.
            emptyList()
        }
    }

    fun format(items: List<Item>): String {
        val root = JSONObject().put("format", FORMAT)
        val array = JSONArray()
        items.forEach {
            array.put(
                JSONObject()
                    .put("group", it.group)
                    .put("number", it.number)
                    .put("name", it.name)
                    .put("tag", it.tag)
                    .put("at", it.at),
            )
        }
        return root.put("items", array).toString()
    }

    fun toggle(
        items: List<Item>,
        group: Int,
        number: String,
        name: String,
        tag: String,
        now: Long,
    ): List<Item> {
        // Example: an item for group 1 tagged wants_off, toggled with wants_off, is removed.
        // Toggled with never_answers, it is replaced by a new item stamped with now. Every match
        // is removed first, so at most one item per group and key remains.
        val key = CallHistory.key(number)
        val existing = items.firstOrNull { it.group == group && CallHistory.key(it.number) == key }
        val without = items.filterNot { it.group == group && CallHistory.key(it.number) == key }
        return if (existing?.tag == tag) without
        else without + Item(group, number, name, tag, now)
    }

    // --- Device: reads and writes of the review file. ---

    private fun file(c: Context) = File(c.filesDir, FILE)

    /**
     * Both an unreadable file and a newer-format file read as empty here. Only save tells them
     * apart.
     */
    @Synchronized
    fun all(c: Context): List<Item> =
        parse(runCatching { file(c).readText() }.getOrNull()) ?: emptyList()

    @Synchronized
    private fun save(c: Context, items: List<Item>) {
        // Refuse to overwrite a list written in a newer format.
        if (parse(runCatching { file(c).readText() }.getOrNull()) == null) return
        file(c).writeText(format(items))
    }

    /** The items flagged under this group. */
    fun pending(c: Context, group: Int): List<Item> = all(c).filter { it.group == group }

    /**
     * Returns the tag of the first match, or null when the number is not flagged in this group.
     */
    fun tagOf(c: Context, group: Int, number: String): String? =
        all(c).firstOrNull { it.group == group && CallHistory.key(it.number) == CallHistory.key(number) }?.tag

    @Synchronized
    fun toggle(c: Context, group: Int, number: String, name: String, tag: String) {
        save(c, toggle(all(c), group, number, name, tag, System.currentTimeMillis()))
    }

    /** Like [toggle], but leaves a number that already has this tag as it is. */
    @Synchronized
    fun set(c: Context, group: Int, number: String, name: String, tag: String) {
        val current = all(c)
        // A match with a different tag falls through, and toggle replaces it with the new tag.
        if (current.any {
                it.group == group && CallHistory.key(it.number) == CallHistory.key(number) && it.tag == tag
            }) return
        save(c, toggle(current, group, number, name, tag, System.currentTimeMillis()))
    }

    /** Removes the given numbers from this group. */
    @Synchronized
    fun done(c: Context, group: Int, numbers: Collection<String>) {
        // Keys, not raw strings, are compared, so each entry in numbers removes every item in the
        // group whose number has the same key.
        val keys = numbers.map { CallHistory.key(it) }.toSet()
        save(c, all(c).filterNot { it.group == group && CallHistory.key(it.number) in keys })
    }

    /** Adds items back on top of the current list. */
    @Synchronized
    fun restore(c: Context, items: List<Item>) {
        // Items already present are not removed first, so an item that matches one in the list is
        // stored twice.
        save(c, all(c) + items)
    }
}
