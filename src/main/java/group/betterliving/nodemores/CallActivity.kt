package group.betterliving.nodemores

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The call screen: the run being worked through, the call on the line, a ringing caller and,
 * after a roll call, who was not reached. It shows only what [CallSequenceService] and
 * [ReminderInCallService] publish, and drives them through their entry points.
 */
class CallActivity : Activity() {
    private lateinit var ui: Ui
    /** Rebuilt whenever what it shows changes. */
    private lateinit var body: LinearLayout
    /** The note sits outside [body], so a rebuild never takes the field from under the typing. */
    private lateinit var noteWrap: View
    private lateinit var note: EditText
    /** The call the note field writes to; null while the field is being filled. */
    private var noteCall: Call? = null
    /** What [body] was last built from. */
    private var built: List<Any?>? = null
    private val main = Handler(Looper.getMainLooper())
    /** The run's own steps (next person, voice, hold) don't signal the screen: look every second. */
    private val tick = object : Runnable {
        override fun run() {
            render()
            main.postDelayed(this, 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Ui(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(16))
        }
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(body)
        val (wrap, field) = ui.field("Private note", "", "Kept with this call in your history", 3)
        noteWrap = wrap
        note = field
        note.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                noteCall?.let { ReminderInCallService.notes[it] = s?.toString().orEmpty() }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        root.addView(wrap)
        setContentView(ScrollView(this).apply {
            setBackgroundColor(ui.bg)
            addView(root)
        })
    }

    override fun onResume() {
        super.onResume()
        showing = this
        tick.run()
    }

    override fun onPause() {
        main.removeCallbacks(tick)
        if (showing === this) showing = null
        super.onPause()
    }

    override fun onDestroy() {
        main.removeCallbacks(tick)
        if (showing === this) showing = null
        super.onDestroy()
    }

    /** With the schedule's "volume buttons end the run" on, either key stops the run; stopping
     *  hangs up the live call too. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (CallSequenceService.volumeHangUp && CallSequenceService.currentGroupName.isNotEmpty() &&
            (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            CallSequenceService.stopRun()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /** Build the screen from the services' live state; nothing happens when it hasn't changed. */
    private fun render() {
        val run = CallSequenceService
        val ringing = ReminderInCallService.ringing()
        val ringingNumber = ringing?.let { ReminderInCallService.numberOf(it) }
        // The call being talked on (or dialled): the one the note and the line controls are for.
        val live = ReminderInCallService.onLine.lastOrNull {
            it.state != Call.STATE_RINGING && it.state != Call.STATE_DISCONNECTED
        }
        val running = run.currentGroupName.isNotEmpty()
        // Someone the run has still to call is ringing in.
        val waiting = ringingNumber != null && run.waitingInRun(ringingNumber)
        val voiceFailed = run.voiceErrorAt > 0L &&
            System.currentTimeMillis() - run.voiceErrorAt < VOICE_ERROR_MS
        val state = listOf(
            run.currentGroupName, run.currentContact, run.nextName, run.spoken, voiceFailed,
            run.voiceError, run.paused, run.resumeAt, run.lastEnded, run.lastMissed,
            ReminderInCallService.runCall(), ReminderInCallService.onLine.map { it to it.state },
            ReminderInCallService.speaker, ReminderInCallService.muted,
            ringingNumber, waiting,
        )
        if (live !== noteCall) {
            noteCall = null
            note.setText(live?.let { ReminderInCallService.notes[it] }.orEmpty())
            noteCall = live
        }
        noteWrap.visibility = if (live != null) View.VISIBLE else View.GONE
        if (state == built) return
        built = state
        body.removeAllViews()

        if (ringingNumber != null) {
            body.addView(ui.label("Incoming call", ui.accent))
            body.addView(heading(Phonebook.nameFor(this, ringingNumber)))
            Phonebook.detail(this, ringingNumber).takeIf { it.isNotBlank() }?.let { body.addView(small(it)) }
            row(
                ui.button("Decline") { ReminderInCallService.declineRinging() },
                ui.button("Answer", true) { ReminderInCallService.answerRinging() },
            )
            // Counted in, they are marked answered and not called.
            if (waiting)
                row(ui.button("Count them in") { CallSequenceService.countIn(ringingNumber); render() })
        }

        if (running) {
            body.addView(ui.label(if (run.rollCall) "Roll call" else "Run", ui.accent).apply {
                if (ringing != null) setPadding(0, ui.dp(24), 0, 0)
            })
            body.addView(heading(run.currentGroupName))
            val (name, number, position) = run.currentContact
            if (number.isNotEmpty()) {
                body.addView(small(position))
                body.addView(ui.text(name, 22f, ui.proseBold))
                if (name != number) body.addView(ui.text(number, 14f, ui.mono, ui.mute))
            }
            if (run.nextName.isNotEmpty()) body.addView(small("Next: ${run.nextName}"))
            if (run.spoken.isNotEmpty()) body.addView(small("Said: ${run.spoken}"))
            if (voiceFailed) body.addView(ui.text("Voice: ${run.voiceError}", 13f, ui.prose, ui.bad))
            if (run.paused) {
                val until = if (run.resumeAt > 0L)
                    " · goes on at " + SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(run.resumeAt))
                else ""
                body.addView(ui.text("Held for a caller$until", 15f, ui.proseBold, ui.accent).apply {
                    setPadding(0, ui.dp(12), 0, 0)
                })
                row(ui.button("Go on", true) { CallSequenceService.resumeRun() })
            }
            row(
                ui.button("Skip") { CallSequenceService.skipCurrent() },
                ui.button("Stop") { CallSequenceService.stopRun() },
            )
            // A reason is handed to the call that ends next, so it is offered only while the
            // run's own call is up.
            if (ReminderInCallService.runCall() != null) {
                body.addView(ui.label("Hang up as").apply { setPadding(0, ui.dp(16), 0, 0) })
                row(*HangUp.REASONS.map { reason ->
                    ui.button(reason) { CallSequenceService.hangUpAs(this, reason, number, name) }
                }.toTypedArray())
                if (Home.SMS_ON)
                    row(ui.button("Text them and hang up") { CallSequenceService.smsCurrent() })
            }
        }

        run.lastEnded?.let { ended ->
            HangUp.reasonOf(ended.status)?.let { reason ->
                body.addView(small("${ended.name}: $reason").apply { setPadding(0, ui.dp(16), 0, 0) })
                row(ui.button("Undo") { CallSequenceService.undoLastReason(this); render() })
            }
        }

        if (live != null) {
            // A call that isn't the run's (one taken between calls, say) is named here.
            if (live !== ReminderInCallService.runCall()) {
                body.addView(ui.label("On the line").apply { setPadding(0, ui.dp(16), 0, 0) })
                body.addView(heading(Phonebook.nameFor(this, ReminderInCallService.numberOf(live))))
            }
            val speaker = ReminderInCallService.speaker
            val muted = ReminderInCallService.muted
            row(
                ui.button("Speaker", speaker) { ReminderInCallService.setSpeaker(!speaker) },
                ui.button("Mute", muted) { ReminderInCallService.setMuted(!muted) },
            )
        }

        // After a roll call: who it didn't reach, and one tap to call just them again.
        val missed = run.lastMissed
        if (!running && missed != null) {
            val (groupId, scheduleId, people) = missed
            body.addView(ui.label("Not reached").apply { setPadding(0, ui.dp(16), 0, 0) })
            body.addView(ui.text(people.joinToString(", ") { it.name.ifBlank { it.number } }, 15f, ui.prose))
            row(ui.button("Call them again", true) {
                startForegroundService(CallSequenceService.redialIntent(this, groupId, scheduleId, people))
            })
        }

        if (body.childCount == 0) body.addView(ui.text("No call right now.", 15f, ui.prose, ui.mute))
    }

    private fun heading(text: String) = ui.text(text, 28f, ui.display).apply {
        maxLines = 2
        setPadding(0, ui.dp(4), 0, 0)
    }

    private fun small(text: String) = ui.text(text, 13f, ui.data, ui.mute).apply {
        setPadding(0, ui.dp(6), 0, 0)
    }

    /** Buttons side by side, sharing the width. */
    private fun row(vararg buttons: View) {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, ui.dp(12), 0, 0)
        }
        buttons.forEachIndexed { i, b ->
            row.addView(b, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                if (i > 0) marginStart = ui.dp(10)
            })
        }
        body.addView(row)
    }

    companion object {
        /** How long a voice error stays on screen. */
        private const val VOICE_ERROR_MS = 60_000L

        /** The screen in front, from onResume to onPause. */
        @Volatile private var showing: CallActivity? = null

        /** Re-render the call screen in front, on the main thread; with none showing, nothing. */
        fun refresh() {
            val screen = showing ?: return
            screen.runOnUiThread { if (showing === screen) screen.render() }
        }
    }
}
