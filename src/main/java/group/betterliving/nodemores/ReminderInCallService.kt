package group.betterliving.nodemores

import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.telecom.InCallService

class ReminderInCallService : InCallService() {
    private val handler = Handler(Looper.getMainLooper())
    private val callbacks = mutableMapOf<Call, Call.Callback>()
    private val hangUps = mutableMapOf<Call, Runnable>()

    /** Per-call bookkeeping, kept from the moment the call is added until it ends. */
    internal class Info(
        val incoming: Boolean,
        val runIndex: Int,
        val group: String,
        val run: Long,
        val focus: Int
    ) { var answered = false; var timedOut = false }
    private val infos = mutableMapOf<Call, Info>()

    companion object {
        /** The call placed by the running sequence, if any. */
        private var current: android.telecom.Call? = null

        fun runCall(): android.telecom.Call? = current

        fun isRunCall(call: android.telecom.Call?): Boolean =
            call != null && call === current

        /** Every call the service currently knows about, in the order added. */
        val onLine = mutableListOf<android.telecom.Call>()

        /** Private notes per call, written to the history when the call ends. */
        val notes = mutableMapOf<android.telecom.Call, String>()

        /** The ringing call, if any — what the answer/reject buttons act on. */
        fun ringing(): android.telecom.Call? =
            onLine.lastOrNull { it.state == android.telecom.Call.STATE_RINGING }

        fun answerRinging() {
            ringing()?.answer(android.telecom.VideoProfile.STATE_AUDIO_ONLY)
        }
        // Rejects without sending a text reply.
        fun declineRinging() { ringing()?.reject(false, null) }

        @Volatile
        private var instance: ReminderInCallService? = null

        /** End the sequence's current call, if it is still up. */
        fun hangUpCurrent() {
            // Ending calls are skipped, so disconnect() is not sent twice.
            current?.let {
                if (it.state != android.telecom.Call.STATE_DISCONNECTED &&
                    it.state != android.telecom.Call.STATE_DISCONNECTING) it.disconnect()
            }
        }

        // False when the service is not running.
        val speaker: Boolean
            get() = instance?.callAudioState?.route == android.telecom.CallAudioState.ROUTE_SPEAKER

        fun setSpeaker(on: Boolean) {
            instance?.setAudioRoute(
                if (on) android.telecom.CallAudioState.ROUTE_SPEAKER
                else android.telecom.CallAudioState.ROUTE_WIRED_OR_EARPIECE
            )
        }

        val muted: Boolean
            get() = instance?.callAudioState?.isMuted == true

        /** Mute our mic while a call is up. */
        fun setMuted(on: Boolean) { instance?.setMuted(on) }

        /** The number a call is to/from, for writing to the history log. */
        fun numberOf(c: android.telecom.Call): String =
            c.details.handle?.schemeSpecificPart ?: ""
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        // Clear only if this is still the registered instance, so a newer one set in onCreate is
        // not wiped.
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onCallAdded(call: android.telecom.Call) {
        super.onCallAdded(call)
        onLine.add(call)

        // Decide what this call is before reacting, and keep the answer.
        // A call belongs to the run only when we placed it (outgoing) and
        // the sequence is waiting for one.
        val incoming = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
            // Before Q there is no call direction, so a call that first shows up ringing is taken
            // as incoming.
            call.details.callDirection == android.telecom.Call.Details.DIRECTION_INCOMING
        else
            call.state == android.telecom.Call.STATE_RINGING

        // The && order matters: the awaited-call slot is taken only for an outgoing call while a
        // run is going, so an incoming call or a stray outgoing one never uses up the sequence's
        // turn.
        val queueCall = !incoming &&
            RunStatus.isRunning(this) && CallSequenceService.takeAwaitedCall()

        val runIndex = if (queueCall) RunStatus.currentIndex(this) else -1
        val info = Info(
            incoming, runIndex,
            if (queueCall) CallSequenceService.currentGroupName else "",
            if (queueCall) CallSequenceService.currentRunStart else 0L,
            if (incoming) FocusMode.levelFor(numberOf(call)) else 0
        )
        // The callback below reads this same Info object, so answered and timedOut set there are
        // what ended() and the Roll Call drop see.
        infos[call] = info

        // The state callback below closes over THIS call.
        val cb = object : android.telecom.Call.Callback() {
            override fun onStateChanged(c: android.telecom.Call, state: Int) {
                // Stop the ringing the moment the line stops being offered —
                // answering, declining, or the caller giving up.
                if (state != android.telecom.Call.STATE_RINGING && incoming)
                    Ringer.stop()
                when (state) {
                    android.telecom.Call.STATE_ACTIVE -> {
                        info.answered = true
                        if (queueCall) RunStatus.callStatus(
                            this@ReminderInCallService, runIndex, "Answered")
                        // Answered: the incoming notice is no longer needed.
                        if (incoming)
                            // The incoming-call notice is also cancelled in ended().
                            Notices.cancel(this@ReminderInCallService, Notices.INCOMING)
                    }
                    android.telecom.Call.STATE_DISCONNECTED -> ended(c, info)
                }
                CallActivity.refresh()
            }
        }
        callbacks[call] = cb
        call.registerCallback(cb)

        if (incoming) {
            if (RunStatus.isRunning(this)) CallSequenceService.incomingStarted()
            if (call.state == android.telecom.Call.STATE_RINGING) {
                val number = numberOf(call)
                Notices.incoming(this,
                    Phonebook.nameFor(this, number),
                    Phonebook.detail(this, number))
                // Ring only when focus mode lets the caller through and no
                // other call is already active.
                val hasLiveCall = onLine.any {
                    // Leave out the new call itself, so only some other active call counts as a
                    // live call.
                    it !== call &&
                    it.state == android.telecom.Call.STATE_ACTIVE }
                when {
                    // A nonzero focus level rings nothing but still reaches showScreen() below. A
                    // live call shows the screen and returns early, so it is shown only once.
                    info.focus != 0                                   -> {}
                    hasLiveCall                                       -> { showScreen(); return }
                    else                                              -> Ringer.start(this)
                }
            }
            showScreen()
            return
        }
        if (!queueCall) { showScreen(); return }
        // Set before callAdded(), so isRunCall() is already true for this call when the sequence
        // reacts.
        current = call
        CallSequenceService.callAdded()
        RunStatus.callStatus(this, runIndex, "Dialing")
        val sim = SimInfo.describe(this, call.details.accountHandle)
        RunStatus.setSim(this, sim.first, sim.second)
        if (CallSequenceService.rollCall) {
            // With Roll Call, drop the call if it still hasn't been answered
            // after the skip delay.
            showScreen()
            val grace = CallSequenceService.currentSkipAfter
            // A skip delay of 0 or less leaves the call up with no automatic drop.
            if (grace > 0) {
                val dropIt = Runnable {
                    // The answered check lets an answered Roll Call call run on. timedOut is set
                    // before disconnect() so that ended() reports "No answer" with the skip delay
                    // rather than a plain local hang-up.
                    if (!info.answered && call.state != android.telecom.Call.STATE_DISCONNECTED &&
                        call.state != android.telecom.Call.STATE_DISCONNECTING) {
                        info.timedOut = true
                        call.disconnect()
                    }
                }
                hangUps[call] = dropIt
                // Seconds to milliseconds, e.g. 20 gives 20000 ms.
                handler.postDelayed(dropIt, grace * 1000L)
            }
            return
        }

        // Roll Call off: hang up after the full ring time.
        val hangUp = Runnable {
            if (call.state != android.telecom.Call.STATE_DISCONNECTED &&
                call.state != android.telecom.Call.STATE_DISCONNECTING) call.disconnect()
        }
        hangUps[call] = hangUp
        // Ring seconds to milliseconds, e.g. 30 gives 30000 ms. Unlike the Roll Call drop, this
        // does not look at info.answered.
        handler.postDelayed(hangUp, CallSequenceService.currentRingSeconds * 1000L)
    }

    /** Bring the call screen to the front. */
    private fun showScreen() {
        startActivity(android.content.Intent(this, CallActivity::class.java)
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                or android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }

    /** A call reached DISCONNECTED — account for it and clear it away. */
    private fun ended(c: android.telecom.Call, info: Info) {
        // Whole seconds since connect, e.g. connected 125,400 ms ago gives 125. This is 0 when
        // unanswered or when no connect time was reported.
        val talked = if (info.answered && c.details.connectTimeMillis > 0)
            ((System.currentTimeMillis() - c.details.connectTimeMillis) / 1000).toInt()
        else 0

        // The timed-out case is tested first. Otherwise a Roll Call drop, which ends LOCAL, would
        // read as a plain "No answer" without the delay.
        val outcome = when {
            // Ours and hung up because it wasn't answered within the skip delay.
            info.runIndex >= 0 && info.timedOut && !info.answered ->
                "No answer (${CallSequenceService.currentSkipAfter} s)"
            info.incoming -> incomingOutcome(c, info.answered, talked)
            else -> outcome(c, info.answered, talked)
        }.let { o ->
            // The run's own call carries the reason the call screen hung it up with, if any.
            val reason = if (info.runIndex >= 0) CallSequenceService.takeEndReason() else null
            if (reason != null) HangUp.withReason(o, reason) else o
        }

        // Run calls update their row in the run status, and stay undoable until the next ends.
        if (info.runIndex >= 0) {
            if (talked > 0) RunStatus.callTalk(this, info.runIndex, talked)
            RunStatus.callStatus(this, info.runIndex, outcome)
            CallSequenceService.lastEnded = CallSequenceService.Ended(info.runIndex,
                CallSequenceService.currentContact.first, numberOf(c), outcome, System.currentTimeMillis())
        }

        if (info.incoming)
            Notices.cancel(this, Notices.INCOMING)

        // Every call with a known number, ours or anyone's, is written to
        // the history.
        val number = numberOf(c)
        // Calls with a blank number, such as a withheld caller, are not written to the history.
        if (number.isNotBlank()) {
            // The contact's name from the phone book, else the caller's
            // display name.
            val name = Phonebook.find(this, number)?.name
                ?: c.details.callerDisplayName.orEmpty()
            val dir = when {
                !info.incoming         -> "out"
                info.answered          -> "in"
                // Same split as incomingOutcome(): an unanswered incoming call ended REJECTED or
                // LOCAL counts as declined.
                c.details.disconnectCause.code == android.telecom.DisconnectCause.REJECTED ||
                c.details.disconnectCause.code == android.telecom.DisconnectCause.LOCAL -> "declined"
                else                   -> "missed"
            }
            // If the call has no creation time, the end time stands in for the start.
            val started = c.details.creationTimeMillis.takeIf { it > 0 }
                ?: System.currentTimeMillis()
            // An unanswered call under focus mode carries its level in the note.
            val note = if (info.focus > 0 && !info.answered)
                "$outcome · ${FocusMode.levelLabel(info.focus)}" else outcome
            // The note is taken out of the map, so it is written to the history once.
            val noteText = notes.remove(c)
            CallHistory.add(this, CallHistory.Call(
                number = number, name = name, direction = dir,
                start = started, talk = talked,
                outcome = note, sim = SimInfo.describe(this,
                    c.details.accountHandle).second, group = info.group,
                    run = info.run, focus = info.focus,
                    note = noteText.orEmpty()))
        }

        // This depends on whether a run is going when the call ends, not when it began.
        if (info.incoming && RunStatus.isRunning(this))
            CallSequenceService.incomingEnded(info.answered)
    }

    /** What an incoming call came to, for the run file and the history log. */
    private fun incomingOutcome(c: android.telecom.Call,
                                answered: Boolean,
                                talk: Int): String {
        val code = c.details.disconnectCause.code
        return when {
            // For example, 125 s gives "Answered · 2:05".
            answered -> if (talk > 0)
                "Answered \u00B7 %d:%02d".format(talk / 60, talk % 60)
                else "Answered, then ended"
            code == android.telecom.DisconnectCause.REJECTED
                || code == android.telecom.DisconnectCause.LOCAL -> "Declined by you"
            else -> "Missed"
        }
    }

    /** Best-effort readable result of an outgoing call. Matches on the
     * disconnect code and on the reported cause text, falling back to the
     * carrier's label or reason, then to the bare code. */
    private fun outcome(c: android.telecom.Call, answered: Boolean, talked: Int): String {
        val cause = c.details.disconnectCause
        // Label, reason and description are joined and lowercased for substring matching. The
        // branches are tried in order, so "busy" wins over the broader "network" and "radio" tests
        // below.
        val text = listOfNotNull(cause.label?.toString(), cause.reason, cause.description?.toString())
            .joinToString(" ").lowercase()
        val code = cause.code
        if (answered) {
            return if (talked > 0) "Answered · " + "%d:%02d".format(talked/60, talked%60)
                   else "Answered, then ended"
        }
        return when {
            // Hung up locally: with Roll Call, or when it isn't the run's
            // call, this is simply an unanswered call.
            code == android.telecom.DisconnectCause.LOCAL &&
                (CallSequenceService.rollCall || current !== c) -> "No answer"
            // The run's own call, hung up by us after the ring time.
            code == android.telecom.DisconnectCause.LOCAL -> "Missed call sent (OK)"
            code == android.telecom.DisconnectCause.MISSED -> "No answer"
            code == android.telecom.DisconnectCause.BUSY ||
                "busy" in text -> "Failed: busy"
            code == android.telecom.DisconnectCause.REJECTED ||
                code == android.telecom.DisconnectCause.REMOTE -> "Declined by contact"
            "unassigned" in text || "not in service" in text ||
                "invalid number" in text || "not exist" in text -> "Failed: number not in use"
            "unreachable" in text || "out of service" in text ||
                "not reachable" in text || "no route" in text -> "Failed: not reachable"
            "no service" in text || "network" in text ||
                "radio" in text -> "Failed: no network"
            code == android.telecom.DisconnectCause.RESTRICTED -> "Failed: calls restricted"
            // No recognised cause. Prefer the carrier's own words over a
            // bare number.
            else -> {
                // A blank label or reason counts as absent, so the bare code is used.
                val carrier = (cause.label?.toString()?.takeIf { it.isNotBlank() }
                    ?: cause.reason?.takeIf { it.isNotBlank() })
                if (carrier != null) "Failed: $carrier"
                else "Failed: disconnect code $code"
            }
        }
    }

    override fun onCallAudioStateChanged(audioState: android.telecom.CallAudioState?) {
        super.onCallAudioStateChanged(audioState)
        CallActivity.refresh()
    }

    override fun onCallRemoved(call: android.telecom.Call) {
        // Cancel any pending timed hang-up so it never fires for a call that is gone.
        hangUps.remove(call)?.let { handler.removeCallbacks(it) }
        onLine.remove(call)
        // Stop the bell once no call is ringing any more. Checked across ALL
        // calls, not the one being removed — another may still be ringing.
        if (ringing() == null) Ringer.stop()
        infos.remove(call)
        // Drop any note left for this call so it doesn't stay in memory.
        notes.remove(call)
        // Taken before current is cleared. callEnded() runs only after the cleanup, so the
        // sequence sees no current call.
        val wasRun = current === call
        if (wasRun) current = null
        callbacks.remove(call)?.let { call.unregisterCallback(it) }
        // Advance the sequence only when the call ending IS the sequence's
        // own call.
        if (wasRun) CallSequenceService.callEnded()
        CallActivity.refresh()
        super.onCallRemoved(call)
    }
}
