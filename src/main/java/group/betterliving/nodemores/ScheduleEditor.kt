/*
 * Edits one schedule through a form that fill() tears down and rebuilds after every chip pick, so
 * the non-typed choices live in s, typed text in the typed map and rota meetings in the meetings
 * list, all of which survive each rebuild. Every text field's watcher writes into that state and
 * calls showPreview, which runs read() to turn the form into a Schedule or show the Bad message
 * that stops it. Save runs the same read(), stores the result with Groups.putSchedule, arms the
 * next alarm from the stored group and then calls close. build must come first, since it creates
 * the box every other method adds to.
 */
package group.betterliving.nodemores

import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import group.betterliving.brand.Tokens
import java.time.LocalDate

/** Edits one schedule of a group in place on the Groups page; [close] goes back to the group. */
class ScheduleEditor(
    private val activity: MainActivity,
    private val groupId: Int,
    private val schedule: Schedule,
    private val close: () -> Unit,
) {
    private val ui get() = activity.ui

    /** The choices made so far; the typed fields are read into it for the preview and on Save. */
    private var s = schedule

    /** The typed fields as typed, by key, so refilling the form keeps them. */
    private val typed = mutableMapOf(
        "time" to schedule.time,
        "every" to schedule.repeat.every.toString(),
        "start" to schedule.repeat.start.toString(),
        "until" to (schedule.repeat.until?.toString() ?: ""),
        "count" to if (schedule.repeat.count > 0) schedule.repeat.count.toString() else "",
        "since" to schedule.since,
        "skipAfter" to schedule.skipAfter.toString(),
        "resumeAfter" to schedule.resumeAfter.toString(),
        "ring" to if (schedule.ringSeconds > 0) schedule.ringSeconds.toString() else "",
        "pause" to if (schedule.pauseSeconds >= 0) schedule.pauseSeconds.toString() else "",
        "message" to schedule.message,
        "remindBefore" to schedule.remindBefore.toString(),
    )

    /** How the repeat ends: "never", "until" a date or after a "count". */
    private var ends = when {
        // A repeat that has both an until date and a count opens with "until" chosen; count only
        // wins when until is null.
        schedule.repeat.until != null -> "until"
        schedule.repeat.count > 0 -> "count"
        else -> "never"
    }

    /** A Rota's meetings as edited; host is a member's number, blank for none. */
    private class Meeting(var day: Int, var host: String, var time: String, var name: String)

    /**
     * Copies of the rota entries, so edits touch nothing stored until Save; day is the 1-based
     * position in Groups.WEEKDAYS.
     */
    private val meetings = schedule.rota.map { Meeting(it.day, it.host, it.time, it.name) }.toMutableList()

    /**
     * Set by build; fill, chips and watched all add to it, so none may run before build.
     */
    private lateinit var box: LinearLayout
    private lateinit var preview: TextView

    /** Why the form can't be saved, said as it is. */
    private class Bad(message: String) : Exception(message)

    /** Adds the form to [root]; a choice refills only the form, so typed text stays. */
    fun build(root: LinearLayout) {
        box = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        root.addView(box)
        fill()
    }

    /**
     * Rebuilds every view from the current state, reading the group afresh each time; the headline
     * says "New schedule" while the stored group holds no schedule with this id.
     */
    private fun fill() {
        box.removeAllViews()
        val group = Groups.get(activity, groupId)
        box.addView(ui.label(group?.name ?: "Schedule", ui.accent))
        box.addView(ui.text(
            if (group?.schedule(schedule.id) == null) "New schedule" else "Edit schedule",
            Tokens.SIZE_HEADLINE, ui.display,
        ))
        toggle("Schedule", s.on) { s = s.copy(on = !s.on) }
        // listOfNotNull drops the SMS chip when Home.SMS_ON is false, so index 3 exists only when
        // it shows; Roll call and Ring only share MODE_ROLL_CALL and differ by ringOnly alone.
        chips("Mode", listOfNotNull(
            "Roll call" to s.isRollCall(),
            "Ring only" to s.isRingOnly(),
            "Rota" to (s.mode == Schedule.MODE_ROTA),
            if (Home.SMS_ON) "SMS" to (s.mode == Schedule.MODE_SMS) else null,
        )) {
            // Changing the mode keeps every other field of s as it was, so switching back restores
            // earlier choices.
            s = when (it) {
                0 -> s.copy(mode = Schedule.MODE_ROLL_CALL, ringOnly = false)
                1 -> s.copy(mode = Schedule.MODE_ROLL_CALL, ringOnly = true)
                2 -> s.copy(mode = Schedule.MODE_ROTA)
                else -> s.copy(mode = Schedule.MODE_SMS)
            }
        }
        // A Rota shows its meetings in place of the time, repeat and run settings, matching
        // read(), which returns early for a Rota.
        if (s.mode == Schedule.MODE_ROTA) rota(group?.members.orEmpty()) else {
            field("time", "Time", "HH:MM")
            repeat()
            run()
        }
        // The preview view is made after the fields, so showPreview is called here once the view
        // exists.
        box.addView(ui.label("Preview").apply { setPadding(0, ui.dp(Tokens.SPACE_LG), 0, 0) })
        preview = ui.text("", Tokens.SIZE_BODY, ui.proseBold)
        box.addView(preview)
        showPreview()
        val buttons = LinearLayout(activity).apply { setPadding(0, ui.dp(Tokens.SPACE_LG), 0, 0) }
        // Cancel and Save share the row in weights 1 to 1.4, with a gap after Cancel.
        buttons.addView(ui.button("Cancel") { close() },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginEnd = ui.dp(Tokens.SPACE_SM)
            })
        buttons.addView(ui.button("Save", true) { save() },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f))
        box.addView(buttons)
    }

    /**
     * r is read at this fill; every chip lambda builds on it, which holds because each pick
     * refills the form and so reads s.repeat again.
     */
    private fun repeat() {
        val r = s.repeat
        val freqs = listOf(Repeat.ONCE to "Once", Repeat.DAILY to "Daily", Repeat.WEEKLY to "Weekly",
            Repeat.MONTHLY to "Monthly")
        chips("Repeat", freqs.map { (f, name) -> name to (r.freq == f) }, 4) {
            // Only the frequency changes; days, every and the end settings carry over to the new
            // frequency.
            s = s.copy(repeat = r.copy(freq = freqs[it].first))
        }
        if (r.freq == Repeat.WEEKLY) {
            // Weekday chip i stands for day i + 1; a tap toggles it, e.g. days {1, 3} with chip 2
            // tapped becomes {1}.
            chips(null, Groups.WEEKDAYS.mapIndexed { i, d -> d to (i + 1 in r.days) }, 7) {
                s = s.copy(repeat = r.copy(days = if (it + 1 in r.days) r.days - (it + 1) else r.days + (it + 1)))
            }
        }
        // The Nth or last weekday is the start date's own.
        val start = runCatching { LocalDate.parse(typed["start"]!!.trim()) }.getOrDefault(r.start)
        // start comes from the typed start text, falling back to r.start when it doesn't parse, so
        // the monthly labels follow the date as it is typed; the second chip stores
        // Repeat.weekOf(start) as monthWeek, and 0 means the day of the month.
        if (r.freq == Repeat.MONTHLY) {
            chips(null, listOf(
                "On day ${start.dayOfMonth}" to (r.monthWeek == 0),
                "The ${Repeat.ordinal(Repeat.weekOf(start))} ${Repeat.dayName(start.dayOfWeek)}" to (r.monthWeek != 0),
            ), 2) { s = s.copy(repeat = r.copy(monthWeek = if (it == 0) 0 else Repeat.weekOf(start))) }
        }
        // A one-off schedule asks only for its date; the return skips every, start and ends, and
        // read() clears until and count for it.
        if (r.freq == Repeat.ONCE) {
            field("start", "Date", "Date, YYYY-MM-DD")
            return
        }
        val unit = when (r.freq) { Repeat.WEEKLY -> "weeks"; Repeat.MONTHLY -> "months"; else -> "days" }
        field("every", "Every how many $unit", "1 = every one", number = true)
        field("start", "Starting", "Start date, YYYY-MM-DD")
        val endings = listOf("never" to "No end", "until" to "Until a date", "count" to "A number of times")
        // Picking an ending refills the form; the until and count text stay in typed while hidden,
        // and read() only uses the one that ends names.
        chips("Ends", endings.map { (e, name) -> name to (ends == e) }) { ends = endings[it].first }
        if (ends == "until") field("until", "Last date", "Last date, YYYY-MM-DD")
        if (ends == "count") field("count", "Times", "How many times", number = true)
    }

    /** The settings of a run: roll call, ring only or SMS. */
    private fun run() {
        // Whether the roll-call settings show, read once for this fill.
        val call = s.isRollCall()
        val orders = listOf(Groups.ORDER_LISTED to "Listed", Groups.ORDER_RANDOM to "Random",
            Groups.ORDER_ALPHA to "Alphabetical")
        chips("Order", orders.map { (o, name) -> name to (s.order == o) }) { s = s.copy(order = orders[it].first) }
        if (call) {
            chips("Who", listOf("Everyone" to (s.who == RollCall.WHO_ALL),
                "Not reached" to (s.who == RollCall.WHO_NOT_REACHED))) {
                s = s.copy(who = if (it == 0) RollCall.WHO_ALL else RollCall.WHO_NOT_REACHED)
            }
            // The since field appears only for "Not reached"; read() checks and stores it only in
            // that case.
            if (s.who == RollCall.WHO_NOT_REACHED) field("since", "Not reached since", "YYYY-MM-DD, blank = this week")
            toggle("Voice", s.voice) { s = s.copy(voice = !s.voice) }
            toggle("Volume keys end the run", s.volumeHangUp) { s = s.copy(volumeHangUp = !s.volumeHangUp) }
            field("skipAfter", "Skip after (seconds)", "Seconds of ringing before the next", number = true)
            field("resumeAfter", "Resume after (seconds)", "Seconds after an incoming call", number = true)
            // Chip 0 is None, so profile chip n maps to profiles[n - 1]; an empty id means no
            // profile.
            val profiles = RunProfiles.all(activity)
            chips("Run profile", listOf("None" to s.profile.isBlank()) +
                profiles.map { it.name to (it.id == s.profile) }) {
                s = s.copy(profile = if (it == 0) "" else profiles[it - 1].id)
            }
            if (Home.SMS_ON) toggle("Text whoever was not reached", s.smsNotReached) {
                s = s.copy(smsNotReached = !s.smsNotReached)
            }
        }
        // Ring and pause show only when the plan allows custom timing and the mode isn't SMS;
        // read() checks the same pair, so hidden fields are never stored.
        if (Remote.timingCustom(activity) && s.mode != Schedule.MODE_SMS) {
            field("ring", "Ring (seconds)", "Blank = the general setting", number = true)
            field("pause", "Pause (seconds)", "Blank = the plan's gap", number = true)
        }
        // With one SIM there is no choice to make and s.sim is left as it is.
        if (Phone.simCount(activity) > 1) {
            val sims = listOf(Groups.SIM_ASK to "Ask", Groups.SIM_1 to "SIM 1", Groups.SIM_2 to "SIM 2")
            chips("SIM", sims.map { (v, name) -> name to (s.sim == v) }) { s = s.copy(sim = sims[it].first) }
        }
        if (call || s.mode == Schedule.MODE_SMS) {
            field("message", "Message", "{first_name}, {group} and {time} are filled in", lines = 3)
                .filters = arrayOf(InputFilter.LengthFilter(Groups.MAX_MESSAGE))
        }
    }

    /**
     * Meeting fields write straight into their Meeting through watched, not into typed; removing
     * one refills the form, so the meetings after it are renumbered.
     */
    private fun rota(members: List<Groups.Contact>) {
        meetings.forEachIndexed { i, m ->
            box.addView(ui.label("Meeting ${i + 1}", ui.accent).apply { setPadding(0, ui.dp(Tokens.SPACE_LG), 0, 0) })
            chips(null, Groups.WEEKDAYS.mapIndexed { d, name -> name to (m.day == d + 1) }, 7) { m.day = it + 1 }
            watched("Time", m.time, "HH:MM") { m.time = it }
            // A member counts as the host when the normalized numbers match, yet the member's
            // number is stored as listed.
            chips("Host", listOf("No host" to m.host.isBlank()) + members.map {
                it.name to (m.host.isNotBlank() && Groups.normalize(it.number) == Groups.normalize(m.host))
            }) { m.host = if (it == 0) "" else members[it - 1].number }
            watched("Name", m.name, "What the meeting is called") { m.name = it }
            chips(null, listOf("Remove meeting ${i + 1}" to false), 1) { meetings.removeAt(i) }
        }
        chips(null, listOf("Add meeting" to false), 1) {
            // A new meeting starts on today's dayOfWeek.value, at 19:00, with no host and no name.
            meetings += Meeting(LocalDate.now().dayOfWeek.value, "", "19:00", "")
        }
        field("remindBefore", "Remind before (minutes)", "Minutes before each meeting", number = true)
        // Index 1 exists only when the SMS chip shows, so the else branch is reached only then.
        chips("Remind by", listOfNotNull("Call" to (s.remindBy == Groups.CHANNEL_CALL),
            if (Home.SMS_ON) "SMS" to (s.remindBy == Groups.CHANNEL_SMS) else null)) {
            s = s.copy(remindBy = if (it == 0) Groups.CHANNEL_CALL else Groups.CHANNEL_SMS)
        }
        toggle("Skip the next reminder", s.skipNext) { s = s.copy(skipNext = !s.skipNext) }
    }

    /** A captioned row (or rows) of choice chips, the chosen one primary; a pick refills the form. */
    private fun chips(caption: String?, options: List<Pair<String, Boolean>>, perRow: Int = 3, pick: (Int) -> Unit) {
        // A chip's index counts across rows as r * perRow + i: with the default three per row, the
        // fourth option sits at row 1, place 0, and reports 3.
        if (caption != null) box.addView(ui.label(caption).apply { setPadding(0, ui.dp(Tokens.SPACE_MD), 0, 0) })
        options.chunked(perRow).forEachIndexed { r, row ->
            val line = LinearLayout(activity)
            row.forEachIndexed { i, (name, on) ->
                val chip = ui.button(name, on) { pick(r * perRow + i); fill() }
                // Seven weekdays only fit across without the side padding.
                if (perRow > 4) chip.setPadding(0, chip.paddingTop, 0, chip.paddingBottom)
                // Chips share the row's width equally, with a small gap after all but the last.
                line.addView(chip, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    if (i < row.size - 1) marginEnd = ui.dp(Tokens.SPACE_XS)
                })
            }
            box.addView(line, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(Tokens.SPACE_XS) })
        }
    }

    /** A button that flips a yes/no setting, primary while it is on. */
    private fun toggle(name: String, on: Boolean, flip: () -> Unit) =
        chips(null, listOf("$name: ${if (on) "on" else "off"}" to on), 1) { flip() }

    /** A typed field kept under [key]. */
    private fun field(key: String, label: String, hint: String, number: Boolean = false, lines: Int = 1): EditText =
        watched(label, typed[key].orEmpty(), hint, number, lines) { typed[key] = it }

    /**
     * keep gets the text after each change and the preview updates at once, without refilling the
     * form, so the field being typed in stays in place.
     */
    private fun watched(
        label: String, value: String, hint: String, number: Boolean = false, lines: Int = 1,
        keep: (String) -> Unit,
    ): EditText {
        val (wrap, edit) = ui.field(label, value, hint, lines)
        if (number) edit.inputType = InputType.TYPE_CLASS_NUMBER
        edit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(e: Editable?) {
                keep(e?.toString().orEmpty())
                showPreview()
            }
            override fun beforeTextChanged(t: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(t: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        box.addView(wrap)
        return edit
    }

    /** The title as it would be saved, or what stands in the way. */
    private fun showPreview() {
        // The first fill adds its fields before the preview view exists; until then there is
        // nothing to update.
        if (!::preview.isInitialized) return
        // Only Bad is caught; any other failure from read() propagates.
        try {
            preview.text = read().title()
            preview.setTextColor(ui.ink)
        } catch (e: Bad) {
            preview.text = e.message
            preview.setTextColor(ui.bad)
        }
    }

    /** The schedule the form holds; a field out of range throws [Bad] saying which. */
    private fun read(): Schedule {
        // Spaces around the text are allowed and the hour may have one or two digits; text that
        // doesn't match becomes 99 and so fails, e.g. "7:05" gives 7 and 5 while "24:00" throws.
        fun time(text: String, what: String): Pair<Int, Int> {
            val m = Regex("""\s*(\d{1,2}):(\d{2})\s*""").matchEntire(text)?.groupValues
            val h = m?.get(1)?.toInt() ?: 99
            val min = m?.get(2)?.toInt() ?: 99
            if (h > 23 || min > 59) throw Bad("Enter $what as HH:MM, from 00:00 to 23:59")
            return h to min
        }
        // blank is the value for an empty field, and only when given; anything else must parse and
        // be at least least, so "-1" fails even where -1 is the blank value.
        fun number(key: String, what: String, least: Int, blank: Int? = null): Int {
            val t = typed[key].orEmpty().trim()
            if (t.isEmpty() && blank != null) return blank
            return t.toIntOrNull()?.takeIf { it >= least } ?: throw Bad("$what must be a whole number, $least or more")
        }
        fun date(key: String, what: String): LocalDate =
            runCatching { LocalDate.parse(typed[key].orEmpty().trim()) }.getOrNull()
                ?: throw Bad("Enter $what as YYYY-MM-DD")

        // A Rota keeps the rest of s as it was; only the meetings and remindBefore are taken from
        // the form.
        if (s.mode == Schedule.MODE_ROTA) {
            val rota = meetings.mapIndexed { i, m ->
                val (h, min) = time(m.time, "the time of meeting ${i + 1}")
                Groups.RotaDay(m.day, m.host, h, min, m.name.trim())
            }
            return s.copy(rota = rota, remindBefore = number("remindBefore", "Remind before", 0))
        }
        val (h, min) = time(typed["time"].orEmpty(), "the time")
        val r = s.repeat
        val start = date("start", "the start date")
        // A one-off keeps its old every; monthWeek is worked out again from the start date, so a
        // moved start keeps the "Nth weekday" rule true to it.
        val repeat = if (r.freq == Repeat.ONCE) r.copy(start = start, until = null, count = 0) else {
            if (r.freq == Repeat.WEEKLY && r.days.isEmpty()) throw Bad("Choose at least one weekday")
            r.copy(
                every = number("every", "Every", 1), start = start,
                monthWeek = if (r.monthWeek == 0) 0 else Repeat.weekOf(start),
                until = if (ends == "until") date("until", "the last date") else null,
                count = if (ends == "count") number("count", "Times", 1) else 0,
            )
        }
        var out = s.copy(hour = h, minute = min, repeat = repeat)
        // since is checked only so a bad date gives a message; it is stored as text, and for
        // "Everyone" the old value is kept.
        if (s.isRollCall()) {
            val since = typed["since"].orEmpty().trim()
            // Blank is this week's Monday; anything else must be a date.
            if (s.who == RollCall.WHO_NOT_REACHED && since.isNotEmpty()) date("since", "Not reached since")
            out = out.copy(
                since = if (s.who == RollCall.WHO_NOT_REACHED) since else s.since,
                skipAfter = number("skipAfter", "Skip after", 0),
                resumeAfter = number("resumeAfter", "Resume after", 0),
            )
        }
        if (Remote.timingCustom(activity) && s.mode != Schedule.MODE_SMS) {
            // Ring must be 1 or more, blank storing 0; pause may be 0, blank storing -1; these are
            // the values the typed map shows as blank, so an unchanged form saves what it loaded.
            out = out.copy(ringSeconds = number("ring", "Ring", 1, 0), pauseSeconds = number("pause", "Pause", 0, -1))
        }
        // The message is stored only for roll calls and SMS, the modes whose form shows it.
        if (s.isRollCall() || s.mode == Schedule.MODE_SMS) out = out.copy(message = typed["message"].orEmpty())
        return out
    }

    /**
     * A form that won't read shows its reason in a toast and stays open, saving nothing.
     */
    private fun save() {
        val out = try {
            read()
        } catch (e: Bad) {
            Toast.makeText(activity, e.message, Toast.LENGTH_SHORT).show()
            return
        }
        Groups.putSchedule(activity, groupId, out)
        // Armed from the stored group, so the alarm follows what was kept.
        Groups.get(activity, groupId)?.let { g ->
            g.schedule(out.id)?.let { ScheduleReceiver.scheduleNext(activity, g, it) }
        }
        // Goes back only after the schedule is stored and its next alarm is armed.
        close()
    }
}
