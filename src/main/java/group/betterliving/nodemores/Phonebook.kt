/*
 * Turns phone numbers into people by merging folder members from Groups with rows read from the
 * system contacts provider, matching the two by CallHistory.key. The lookup functions prefer the
 * PhoneIndex snapshot; only when it isn't ready yet does find query the folders and the phonebook
 * directly, and nameFor and detail add call records from that snapshot on top of find. Every
 * contacts query first checks READ_CONTACTS and turns any exception into an empty list, null or a
 * fallback string, so callers never see a failure.
 */
package group.betterliving.nodemores

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract

/**
 * Resolves numbers to people from the folder assignments in [Groups] and from the phone contacts.
 *
 * A person can be in several folders. [build] treats folder membership as many-to-many.
 *
 * [Person.photo] is a thumbnail URI string, filled in only for phone contacts.
 *
 * Lookups read from [PhoneIndex]'s cached snapshot once it is ready, and only query the folders
 * and the phonebook directly before that.
 */
object Phonebook {

    data class Person(
        val contact: Groups.Contact,
        val groups: List<String>,
        val photo: String = ""
    ) {
        /**
         * When the contact's name is blank the number is shown instead, so a contact named "  "
         * with number "5550100" displays as "5550100".
         */
        val name: String get() = contact.name.ifBlank { contact.number }
    }

    /** Every known person, from the [PhoneIndex] snapshot. */
    fun people(c: Context): List<Person> = PhoneIndex.now(c).people

    /**
     * Joins the folder assignments with the phone contacts into one list of people, sorted by
     * name. A person in several folders lists each of them.
     */
    fun build(c: Context): List<Person> {
        // The first contact seen for a key is the one kept, and later folders for the same key
        // only add their folder name.
        val byKey = linkedMapOf<String, Pair<Groups.Contact, MutableList<String>>>()
        for (group in Groups.load(c)) {
            for (contact in group.members) {
                val key = CallHistory.key(contact.number)
                // A number whose key comes out empty is skipped, so it never becomes a person.
                if (key.isNotEmpty()) {
                    byKey.getOrPut(key) { Pair(contact, mutableListOf()) }.second.add(group.name)
                }
            }
        }
        // A phone contact in no folder appears as a person with no folders. The first photo seen
        // for a number is the one kept.
        val photos = HashMap<String, String>()
        phoneContacts(c).forEach { (contact, photo) ->
            val key = CallHistory.key(contact.number)
            if (key.isEmpty()) return@forEach
            // This only adds an entry when the key is still absent, so a folder member always wins
            // over the phonebook entry for the same number, and a phonebook-only entry starts with
            // no folders.
            byKey.getOrPut(key) { Pair(contact, mutableListOf()) }
            if (photo.isNotEmpty()) photos.putIfAbsent(key, photo)
        }
        // Sorting ignores case; because sortedBy is stable, people with equal names keep their
        // first-seen order.
        return byKey.map { (key, v) -> Person(v.first, v.second, photos[key] ?: "") }
            .sortedBy { it.name.lowercase() }
    }

    /** True when the app is allowed to read the phonebook. */
    fun canReadPhone(c: Context): Boolean =
        c.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    /** Restarts the [PhoneIndex] and refreshes it right away, so later lookups see current data. */
    fun forget(c: Context) {
        PhoneIndex.start(c)
        // Both calls run on the calling thread in this order, so the refresh runs against the
        // index that was just started.
        PhoneIndex.refresh(c, 0L)
    }

    /**
     * Every phonebook entry whose number has at least three digits, paired with its photo
     * thumbnail URI (empty when there is none). Empty when the phonebook can't be read.
     */
    private fun phoneContacts(c: Context): List<Pair<Groups.Contact, String>> {
        // Checking the permission first avoids querying without access; the catch below still
        // covers any provider failure.
        if (!canReadPhone(c)) return emptyList()
        return try {
            // The column order of this projection fixes the indexes 0 to 3 read below.
            c.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
                ),
                null, null, null
            )?.use { cur ->
                val out = mutableListOf<Pair<Groups.Contact, String>>()
                while (cur.moveToNext()) {
                    val number = cur.getString(1)?.trim().orEmpty()
                    // A null number becomes empty and is dropped here. For example, "*86" has two
                    // digits and is skipped, while "911" is kept.
                    if (number.count { it.isDigit() } < 3) continue
                    out.add(Pair(
                        Groups.Contact(
                            name = cur.getString(0)?.trim().orEmpty().ifBlank { number },
                            number = number,
                            source = "phone",
                            ref = cur.getString(2) ?: ""),
                        cur.getString(3) ?: ""))
                }
                // When the query returns no cursor at all, the elvis below gives an empty list.
                out
            } ?: emptyList()
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Find the known person for [number]: from the [PhoneIndex] snapshot when it is ready,
     * otherwise from folder membership first and then a direct phonebook lookup. Returns null when
     * the number is found nowhere.
     */
    fun find(c: Context, number: String): Person? {
        val snapshot = PhoneIndex.now(c)
        // Once the snapshot is ready its answer is final, including null, and the direct checks
        // below are never tried.
        if (snapshot.ready) return snapshot.person(number)

        // Not cached yet. Fall back to a direct folder/phonebook check.
        val key = CallHistory.key(number)
        if (key.isEmpty()) return null

        // Only the first folder in load order that holds the number is reported. build, by
        // contrast, lists every folder the number belongs to.
        Groups.load(c).forEach { group ->
            group.members.find { CallHistory.key(it.number) == key }?.let {
                return Person(it, listOf(group.name))
            }
        }
        // In the phonebook but in no folder.
        lookup(c, number)?.let { name ->
            return Person(
                Groups.Contact(name = name, number = number, source = "phone"),
                groups = emptyList())
        }
        return null
    }

    /** Resolve a number to the name the phonebook gives it, or null if it's not in the phonebook. */
    private fun lookup(c: Context, number: String): String? {
        if (!canReadPhone(c)) return null
        return try {
            // Uri.encode keeps characters such as "+" or "#" from breaking the path segment.
            val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
            c.contentResolver.query(
                uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null
            )?.use { cur -> if (cur.moveToFirst()) cur.getString(0) else null }
        } catch (_: Exception) { null }
    }

    /**
     * The name to show for [number]: the known person's name, else a name from an earlier call,
     * else the number itself, or "Unknown number" when the number is blank.
     */
    fun nameFor(c: Context, number: String): String {
        find(c, number)?.let { return it.name }
        // This uses whatever name comes first, in the order callsOf returns, among earlier calls
        // that have a non-blank name.
        return PhoneIndex.now(c).callsOf(number).firstOrNull { it.name.isNotBlank() }?.name
            ?: number.ifBlank { "Unknown number" }
    }

    /** The line beside the name: the person's folders and when an answered call last happened. */
    fun detail(c: Context, number: String): String {
        val groups = find(c, number)?.groups ?: emptyList()
        // The "last" call is the first answered one in callsOf order, so this relies on that order
        // putting recent calls first.
        val last = PhoneIndex.now(c).callsOf(number).firstOrNull { it.answered }?.start
        return listOfNotNull(
            groups.joinToString(", ").ifEmpty { null },
            last?.let { "last talked ${CallHistory.ago(it, System.currentTimeMillis())}" }
        ).joinToString(" · ")
    }

    /**
     * The name to say aloud for [contact]: the given and family names held by the system contact
     * for its number, when there are any. Otherwise the first name, the name, or "the next person".
     */
    fun spokenName(c: Context, contact: Groups.Contact): String {
        // Each step falls back to the next. For example, a blank first name with name "Ana" gives
        // "Ana", and both blank give "the next person".
        val fallback = contact.firstName.ifBlank { contact.name.ifBlank { "the next person" } }
        if (!canReadPhone(c)) return fallback
        return try {
            // A missing cursor or an empty result returns the fallback straight from inside the
            // try.
            val id = c.contentResolver.query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contact.number)),
                arrayOf(ContactsContract.PhoneLookup._ID), null, null, null
            )?.use { cur -> if (cur.moveToFirst()) cur.getLong(0) else null } ?: return fallback
            // The second query reads the structured-name data row of the contact id found above.
            val full = c.contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf(
                    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ),
                "${ContactsContract.Data.CONTACT_ID} = ? AND ${ContactsContract.Data.MIMETYPE} = ?",
                arrayOf(id.toString(), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE),
                null
            )?.use { cur ->
                if (cur.moveToFirst()) {
                    // Null parts are dropped and the rest are trimmed. For example, given name
                    // "Ana" with a null family name yields "Ana".
                    listOfNotNull(cur.getString(0), cur.getString(1))
                        .map { it.trim() }
                        .filter { it.isNotEmpty() }
                        .joinToString(" ")
                } else ""
            } ?: return fallback
            // A name row whose parts are all blank produces an empty string, which also falls
            // back.
            full.ifBlank { fallback }
        } catch (_: Exception) {
            fallback
        }
    }
}
