/*
 * Shows a full-screen dialog where the user ticks up to max contacts, filters the list by typing,
 * and hands the ticked contacts to onSave. Construction builds the candidate list once, either
 * from the given roster or from the phone's contacts provider, and puts current members that are
 * not in it at the front. show() then builds the views around two pieces of shared state: the
 * selected map, which taps change, and the shown list, which the search replaces. The adapter
 * reads both on every redraw, so each change is followed by notifyDataSetChanged. Contacts are
 * matched throughout by the normalized number key, never by name.
 */
package group.betterliving.nodemores

import android.app.Activity
import android.app.Dialog
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * A searchable, tick-to-select list of contacts with phone numbers, for choosing
 * the members of one group.
 *
 * @param current  the people already in the group; they start ticked.
 * @param max      how many may be selected at once.
 * @param source   who to list, or null to read the phone's address book.
 */
class ContactPicker(
    private val activity: Activity,
    private val ui: Ui,
    private val groupName: String,
    current: List<Groups.Contact>,
    private val max: Int,
    private val source: List<Groups.Contact>? = null,
    private val title: String = "Choose contacts",
    private val onSave: (List<Groups.Contact>) -> Unit,
) {
    /** Normalized number -> the chosen contact, so the same number cannot be
     *  selected twice. */
    private val selected = linkedMapOf<String, Groups.Contact>()

    /**
     * Every candidate in display order, fixed once init ends; each search filters from this list,
     * never from shown, so clearing the query restores it all.
     */
    private val entries: List<Entry>
    /**
     * The subset currently listed, assigned in init so it is ready before show() runs; adapter
     * positions and click positions both index into it.
     */
    private lateinit var shown: List<Entry>

    init {
        // Seed from the current members, keyed the same way as the listed
        // entries so they show as ticked.
        current.forEach { selected[Groups.normalize(it.number)] = it }

        // Given a roster, list only that; otherwise read the address book.
        val fromBook = source?.let { fromSource(it) } ?: loadAddressBook()
        // A set keeps each membership check in the filter below constant-time.
        val inBook = fromBook.mapTo(HashSet()) { it.key }
        // Members missing from the listed entries still lead the list rather
        // than vanishing from it.
        val extras = current
            .filter { Groups.normalize(it.number) !in inBook }
            .map { Entry(it, Groups.normalize(it.number)) }
        // Example: current holds A and B, and the book lists only B's number, so the list is A
        // followed by the book entries. The tick on B's book row still shows because selected is
        // keyed by number, not by object.
        entries = extras + fromBook
        shown = entries
    }

    /** Keeps the roster's own order, deduped by normalized number. */
    private fun fromSource(people: List<Groups.Contact>): List<Entry> {
        // The add below returns false for a key already seen, so the first occurrence of a number
        // wins.
        val seen = HashSet<String>()
        return people.mapNotNull { c ->
            val key = Groups.normalize(c.number)
            if (key.count { ch -> ch.isDigit() } >= 3 && seen.add(key)) Entry(c, key) else null
        }
    }

    private fun loadAddressBook(): List<Entry> {
        val seen = HashSet<String>()
        val out = mutableListOf<Entry>()
        try {
            // The getString indices 0, 1 and 2 below follow this projection's order. Without
            // contacts permission the query throws, which lands in the catch and yields an empty
            // list.
            val cursor: Cursor? = activity.contentResolver.query(
                Phone.CONTENT_URI,
                arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER, Phone.LOOKUP_KEY),
                null, null, "${Phone.DISPLAY_NAME} COLLATE NOCASE ASC",
            )
            // use closes the cursor even if the loop throws partway through.
            cursor?.use { c ->
                while (c.moveToNext()) {
                    val number = c.getString(1)?.trim().orEmpty()
                    val key = Groups.normalize(number)
                    // Under three digits is not a callable number, and the same
                    // number listed twice is one contact, not two.
                    if (key.count { ch -> ch.isDigit() } < 3 || !seen.add(key)) continue
                    // A blank name falls back to the number, which is why getView compares name
                    // with number before adding a second line.
                    val name = c.getString(0)?.trim().orEmpty().ifBlank { number }
                    // A missing lookup key is stored as an empty ref rather than null.
                    val lookup = c.getString(2) ?: ""
                    out.add(Entry(Groups.Contact(name, number, source = "phone", ref = lookup), key))
                }
            }
        } catch (e: Exception) {
            // Report the failure and keep whatever was read so far.
            Toast.makeText(
                activity,
                "Could not read contacts: ${e.message ?: e.javaClass.simpleName}",
                Toast.LENGTH_LONG,
            ).show()
        }
        return out
    }

    /**
     * Each call builds a fresh dialog but shares selected, so ticks made before Cancel persist
     * into a later show() on the same picker.
     */
    fun show() {
        val dialog = Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ui.bg)
            setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(16))
        }
        root.addView(ui.label(title, ui.accent))
        val heading = ui.text(groupName, 28f, ui.display).apply {
            maxLines = 2
            setPadding(0, ui.dp(4), 0, 0)
        }
        root.addView(heading)
        val counter = ui.text("", 13f, ui.data, ui.mute).apply {
            setPadding(0, ui.dp(6), 0, 0)
        }
        root.addView(counter)

        // The count can already exceed max when more current members were seeded than max allows;
        // taps alone cannot push it past.
        fun updateCounter() {
            counter.text = "${selected.size} of $max selected  ·  tap to add or remove"
            // Past the cap the save would be refused; show it before that.
            counter.setTextColor(if (selected.size > max) ui.bad else ui.mute)
        }
        updateCounter()

        val (searchWrap, searchField) = ui.field("Search", "", "Name or number", 1)
        root.addView(searchWrap)

        val adapter = object : BaseAdapter() {
            override fun getCount() = shown.size
            override fun getItem(position: Int) = shown[position]
            override fun getItemId(position: Int) = position.toLong()
            // convertView is ignored, so every row is rebuilt on each redraw and always reflects
            // the latest selected state.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val entry = shown[position]
                // Ticked state comes from the key, so a member seeded from current shows as ticked
                // on any entry with the same normalized number.
                val on = entry.key in selected
                val row = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, ui.dp(12), 0, ui.dp(12))
                }
                row.addView(
                    ui.text(if (on) "[×]" else "[ ]", 15f, ui.monoBold,
                        if (on) ui.accent else ui.mute),
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).apply { marginEnd = ui.dp(14) },
                )
                val text = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
                // Ticked names are shown in bold.
                text.addView(ui.text(entry.contact.name, 15f,
                    if (on) ui.proseBold else ui.prose, ui.ink).apply { maxLines = 1 })
                // Skips the number line when the name is the number itself, avoiding a duplicate
                // line.
                if (entry.contact.name != entry.contact.number) {
                    text.addView(ui.text(entry.contact.number, 12f, ui.mono, ui.mute))
                }
                row.addView(text, LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f,
                ))
                return row
            }
        }

        val list = ListView(activity).apply {
            this.adapter = adapter
            divider = ColorDrawable(ui.faint)
            dividerHeight = ui.hair
            selector = ColorDrawable(Color.TRANSPARENT)
            cacheColorHint = Color.TRANSPARENT
            setOnItemClickListener { _, _, position, _ ->
                val entry = shown[position]
                // remove returns null only when the entry was not ticked, so one map call both
                // unticks and detects a new tick. Example: with max 5 and 5 ticked, tapping a
                // ticked row leaves 4, while tapping an unticked row only shows the toast.
                if (selected.remove(entry.key) == null) {
                    if (selected.size >= max) {
                        // Refuse a tap past the cap, saying why.
                        Toast.makeText(
                            activity,
                            "A group can have up to $max members. Untick someone first.",
                            Toast.LENGTH_SHORT,
                        ).show()
                    } else {
                        selected[entry.key] = entry.contact
                    }
                }
                updateCounter()
                // Redraws the rows so the tick mark and bold name flip.
                adapter.notifyDataSetChanged()
            }
        }
        // The message is chosen once here, which is sound because entries never changes after
        // init.
        val empty = ui.text(
            if (entries.isEmpty()) "No contacts with phone numbers found." else "No matches.",
            14f, ui.prose, ui.mute,
        ).apply { setPadding(0, ui.dp(16), 0, 0); visibility = View.GONE }
        root.addView(empty)
        root.addView(list, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f,
        ).apply { topMargin = ui.dp(8) })

        fun refreshEmpty() {
            empty.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
        }
        refreshEmpty()

        // Filter across name and number; the number is matched on the query's
        // digits only, so dashes or brackets in the query do not matter.
        searchField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val q = s?.toString()?.trim().orEmpty()
                val qDigits = q.filter { it.isDigit() }
                // Example: the query "(555) 12" gives qDigits "55512", which is matched against
                // the key, while the name is matched against the full text. A query with no digits
                // matches names only.
                shown = if (q.isEmpty()) entries else entries.filter {
                    it.contact.name.contains(q, ignoreCase = true) ||
                        (qDigits.isNotEmpty() && it.key.contains(qDigits))
                }
                adapter.notifyDataSetChanged()
                refreshEmpty()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        val buttons = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, ui.dp(12), 0, 0)
        }
        buttons.addView(
            ui.button("Cancel") { dialog.dismiss() },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginEnd = ui.dp(10)
            },
        )
        buttons.addView(
            ui.button("Save members", true) {
                // Needed because seeding from current can leave more than max selected, and taps
                // only remove in that state.
                if (selected.size > max) {
                    Toast.makeText(
                        activity,
                        "A group can have up to $max members. Untick someone first.",
                        Toast.LENGTH_SHORT,
                    ).show()
                    return@button
                }
                // The linked map yields the seeded members first, then new ticks in tap order;
                // unticking and ticking again moves a contact to the end.
                onSave(selected.values.toList())
                dialog.dismiss()
            },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f),
        )
        root.addView(buttons)

        // Replaces the padding set when root was built with that base plus the bar and keyboard
        // sizes, so content clears them. Returning CONSUMED keeps child views from applying the
        // same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime(),
            )
            v.setPadding(
                ui.dp(20) + bars.left, ui.dp(20) + bars.top,
                ui.dp(20) + bars.right, ui.dp(16) + bars.bottom,
            )
            WindowInsetsCompat.CONSUMED
        }
        dialog.setContentView(root)
        // The window can be null, hence the safe call; MATCH_PARENT on both axes makes the dialog
        // fill the screen.
        dialog.window?.apply {
            setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
            )
            setBackgroundDrawable(ColorDrawable(ui.bg))
        }
        dialog.show()
    }

    /**
     * Pairs a contact with its normalized key, computed once so filtering and ticking never
     * renormalize.
     */
    private class Entry(val contact: Groups.Contact, val key: String)
}
