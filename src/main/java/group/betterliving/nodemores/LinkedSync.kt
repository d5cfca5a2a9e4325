package group.betterliving.nodemores

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract.CommonDataKinds.Phone

/**
 * Keeps the members of linked groups in step with the phone's contacts: a member picked from the
 * phone, and not edited by hand since, takes its contact's current name and number.
 */
object LinkedSync {
    private const val AT = "linked_phone_at"
    /** Scheduled fires can come close together; the contacts are read at most once an hour. */
    private const val EVERY_MS = 60 * 60 * 1000L

    /** Follow the phone's contacts when the last pass is an hour old; nothing without
     *  contacts permission. */
    fun phoneIfDue(c: Context) {
        if (c.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return
        val prefs = c.getSharedPreferences("roomphones", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        if (now - prefs.getLong(AT, 0L) < EVERY_MS) return
        prefs.edit().putLong(AT, now).apply()
        for (g in Groups.load(c).filter { it.linked }) {
            val members = g.members.map { m ->
                if (m.source != Groups.SOURCE_PHONE || m.ref.isBlank() || m.edited) m
                else current(c, m)?.takeIf { it.name != m.name || it.number != m.number }
                    ?.let { m.copy(name = it.name, number = it.number, updated = now) } ?: m
            }
            // Only a group where someone changed is saved, so nothing is synced for nothing.
            if (members != g.members) Groups.setMembers(c, g.id, members)
        }
    }

    /** The contact behind [m] as the phone has it now, or null when it is gone. A contact with
     *  several numbers keeps the member's own while it is still one of them. */
    private fun current(c: Context, m: Groups.Contact): Groups.Contact? = try {
        c.contentResolver.query(Phone.CONTENT_URI, arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER),
            "${Phone.LOOKUP_KEY} = ?", arrayOf(m.ref), null)?.use { cur ->
            val rows = mutableListOf<Groups.Contact>()
            while (cur.moveToNext()) {
                val number = cur.getString(1)?.trim().orEmpty()
                if (number.isNotEmpty()) rows.add(Groups.Contact(cur.getString(0)?.trim().orEmpty().ifBlank { number }, number))
            }
            rows.firstOrNull { Groups.normalize(it.number) == Groups.normalize(m.number) } ?: rows.firstOrNull()
        }
    } catch (e: Exception) {
        null
    }
}
