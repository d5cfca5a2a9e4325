package group.betterliving.nodemores

import android.Manifest
import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * The Phone page: the recent calls and the people least contacted first, from [CallHistory],
 * [PhoneIndex] and [Phonebook]. A call or a person opens their details on the page, with Call,
 * a note on each call and Focus favourite on or off.
 */
class PhonePage(private val activity: MainActivity) {
    private val ui get() = activity.ui
    private val main = Handler(Looper.getMainLooper())
    /** The number whose details show; null shows the lists. */
    private var open: String? = null

    /** Fills the page: the open person's details, or the lists. */
    fun build(root: LinearLayout) {
        open?.let { return details(root, it) }
        val now = System.currentTimeMillis()
        val calls = CallHistory.all(activity)
        if (!CallHistory.phoneLogCopied(activity)) root.addView(ui.button("Copy the phone's call log") { copyLog() })
        root.addView(heading("Recent calls"))
        if (calls.isEmpty()) root.addView(empty("No calls yet."))
        calls.take(SHOWN).forEach { call ->
            root.addView(entry(Phonebook.nameFor(activity, call.number), line(call, now), call.note) { show(call.number) })
        }
        root.addView(heading("People"))
        val index = PhoneIndex.now(activity)
        val people = CallHistory.leastContacted(index.people.map { it.contact }, calls, now)
        if (people.isEmpty()) root.addView(empty(if (index.ready) "No people yet." else "Reading the phone's contacts…"))
        people.take(SHOWN).forEach { p ->
            root.addView(entry(p.name.ifBlank { p.number }, CallHistory.reason(p, calls, now), "") { show(p.number) })
        }
    }

    private fun show(number: String?) {
        open = number
        activity.rebuild(0)
    }

    /** One person: who, how often lately, Call, Focus favourite and their calls with notes. */
    private fun details(root: LinearLayout, number: String) {
        // Phonebook.detail already says when they last talked; the stats add the counts.
        // The same person rebuilt keeps its scroll position.
        root.setTag(R.id.polaris_screen, "phone:$number")
        val now = System.currentTimeMillis()
        root.addView(ui.button("‹ Back") { show(null) }, wrap())
        root.addView(ui.text(Phonebook.nameFor(activity, number), 28f, ui.display).apply {
            setPadding(0, ui.dp(12), 0, 0)
        })
        root.addView(ui.text(number, 13f, ui.mono, ui.mute))
        Phonebook.detail(activity, number).takeIf { it.isNotEmpty() }?.let {
            root.addView(ui.text(it, 13f, ui.prose, ui.mute))
        }
        val s = CallHistory.stats(CallHistory.all(activity), number, now - MONTH_MS)
        root.addView(ui.text(
            "Last 30 days: ${s.answered} answered · ${s.tried} not answered · ${s.callsIn} came in",
            14f, ui.prose,
        ).apply { setPadding(0, ui.dp(8), 0, 0) })
        val buttons = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, ui.dp(12), 0, 0)
        }
        val favourite = FocusMode.isFavourite(activity, number)
        buttons.addView(
            ui.button("Call", true) { activity.call(number) },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginEnd = ui.dp(10)
            },
        )
        buttons.addView(
            ui.button("Focus favourite: ${if (favourite) "on" else "off"}") {
                FocusMode.setFavourite(activity, number, !favourite)
                activity.rebuild(0)
            },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f),
        )
        root.addView(buttons)
        root.addView(heading("Calls"))
        val theirs = PhoneIndex.now(activity).callsOf(number)
        if (theirs.isEmpty()) root.addView(empty("No calls with them yet."))
        theirs.forEach { call -> root.addView(entry(line(call, now), "", call.note) { note(call) }) }
    }

    /** A note on one call, kept in the call history. */
    private fun note(call: CallHistory.Call) {
        val dialog = Dialog(activity)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ui.bg)
            setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(16))
        }
        root.addView(ui.label("Note on the call", ui.accent))
        root.addView(ui.text(line(call, System.currentTimeMillis()), 14f, ui.prose, ui.mute))
        val (wrap, field) = ui.field("Note", call.note, "What was said", 3)
        root.addView(wrap)
        root.addView(ui.button("Save", true) {
            CallHistory.setNote(activity, call.start, call.number, field.text.toString().trim())
            // The index holds the calls the details list; its listener rebuilds the page.
            PhoneIndex.refresh(activity, 0L)
            dialog.dismiss()
        }, wrap().apply { topMargin = ui.dp(12) })
        dialog.setContentView(root)
        dialog.window?.setBackgroundDrawable(ColorDrawable(ui.bg))
        dialog.show()
    }

    /** Copies the phone's own call log into ours, once, asking for the call log first. */
    private fun copyLog() = activity.withPermission(
        Manifest.permission.READ_CALL_LOG, "Copying the call log needs the call log permission.",
    ) {
        val app = activity.applicationContext
        // A year of calls can be many rows: read them off the main thread.
        Thread {
            val n = CallHistory.copyPhoneLog(app)
            main.post {
                Toast.makeText(activity, if (n == 1) "Copied 1 call." else "Copied $n calls.", Toast.LENGTH_SHORT).show()
                PhoneIndex.refresh(app, 0L)
                activity.rebuild(0)
            }
        }.start()
    }

    /** Direction, outcome and when, without saying the same word twice. */
    private fun line(call: CallHistory.Call, now: Long): String =
        listOf(DIRECTIONS[call.direction] ?: call.direction, call.outcome, CallHistory.ago(call.start, now))
            .filter { it.isNotBlank() }.distinct().joinToString(" · ")

    /** A tappable row: a title, a line under it and a note when there is one. */
    private fun entry(title: String, detail: String, note: String, onClick: () -> Unit): View =
        LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, ui.dp(10), 0, ui.dp(10))
            isClickable = true
            setOnClickListener { onClick() }
            addView(ui.text(title, 15f, ui.proseBold).apply { maxLines = 1 })
            if (detail.isNotEmpty()) addView(ui.text(detail, 13f, ui.prose, ui.mute))
            if (note.isNotBlank()) addView(ui.text("“$note”", 13f, ui.prose))
        }

    private fun heading(text: String): TextView =
        ui.label(text).apply { setPadding(0, ui.dp(16), 0, ui.dp(4)) }

    private fun empty(text: String): TextView = ui.text(text, 14f, ui.prose, ui.mute)

    private fun wrap() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
    )

    private companion object {
        // Plain views are built in one go, so each list stops at this many rows.
        const val SHOWN = 30
        const val MONTH_MS = 30 * 86_400_000L
        val DIRECTIONS = mapOf(
            CallHistory.IN to "Incoming",
            CallHistory.OUT to "Outgoing",
            CallHistory.MISSED to "Missed",
            CallHistory.DECLINED to "Declined",
        )
    }
}
