/*
 * Runs queued reminder runs as a foreground service, calling or texting each run's contacts in
 * turn. onStartCommand turns each start intent into a Job on a single-thread executor.
 * startNextRun resolves the job's group, schedule and profile into per-run fields and then hands
 * off to dialNext. Each contact ends with a call-ended callback, the last SMS sent report or a
 * scheduled fallback step, and each of these leads back to dialNext until finishRun records the
 * outcome. Both finishRun and fail end in startNextRun, which stops the service once the queue is
 * empty. The companion holds volatile live state for the call screen, plus static entry points
 * that forward onto the executor. runToken lets timers and SMS reports from an older run be told
 * apart from the current one.
 */
package group.betterliving.nodemores

import android.app.Activity
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.telecom.TelecomManager
import android.telephony.SmsManager
import androidx.core.content.ContextCompat
import org.json.JSONArray
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Works through a queue of runs, calling or texting each run's contacts one by one.
 */
class CallSequenceService : Service() {

    /**
     * One queued run request. It is built from a start intent in onStartCommand, or rebuilt by
     * finishRun for an automatic redial. Jobs with the same group and schedule count as duplicates
     * unless special is set.
     */
    private data class Job(
        val group: Int, val schedule: Int, val trigger: String,
        /** Pre-filled list (Redial); null = resolve the group/schedule normally. */
        val only: List<Groups.Contact>?, val time: String?,
        /** Special-day label; when set the group/schedule ids aren't used. */
        val special: String?, val specialMode: String?, val specialMessage: String?,
    )

    /** The call that just ended, so its reason can be undone. */
    data class Ended(val index: Int, val name: String, val number: String, val status: String, val at: Long)

    /**
     * All run steps, timers and forwarded callbacks run here one after another, so the run fields
     * below are read and written on this one thread. shutdownNow in onDestroy drops any steps
     * still pending.
     */
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Main-thread handler, used for hanging up calls and for starting and shutting down Voice.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Runs waiting their turn. finishRun pushes an automatic redial to the front, so it runs
     * before any other queued run.
     */
    private val queue = ArrayDeque<Job>()
    // Current run state — touched only on the executor thread.
    private var sms = false
    /**
     * An empty list is the "no run active" marker that most handlers check before acting.
     * startNextRun empties it when the queue runs dry.
     */
    private var contacts: List<Groups.Contact> = emptyList()
    /**
     * Index of the next contact to dial. dialNext post-increments it, so while a call or SMS is in
     * progress the current contact is index - 1, as onCallEnded, skip, smsCurrentContact and
     * onSmsPart assume.
     */
    private var index = 0
    /**
     * The one pending step from schedule(). Each new schedule() call cancels it first, so at most
     * one step timer from schedule() is live.
     */
    private var next: ScheduledFuture<*>? = null
    /**
     * Written on the main thread and read on the executor. stopSelfResult(lastStartId) stops the
     * service only if no newer start command has arrived since.
     */
    @Volatile private var lastStartId = 0
    /**
     * currentGroup of -1 together with empty contacts means idle, which is the only state in which
     * onStartCommand starts a run itself.
     */
    private var currentGroup = -1
    private var currentSchedule = 1
    private var plan: Schedule? = null
    private var runProfile: RunProfiles.Profile? = null
    private var currentTrigger = "Manual"
    private var sim = "ask"
    /**
     * Default template. Groups.messageFor fills in {first_name}, {group} and {time} per contact.
     */
    private var message: String = "Dear {first_name}, {group} starts at {time}. Would you like to join? See you there!"
    private var groupName = ""
    /** The meeting time for {time}; a redial passes the original one through. */
    private var meetingTime: String? = null
    /** True for a Redial run: it never offers a redial itself. */
    private var redial = false
    /** When this run started; also tells this run's timers and SMS reports from older ones. */
    private var runToken = 0L
    /** SMS parts still waiting for the network's sent report. */
    private var smsPartsLeft = 0
    /**
     * Result of the SMS in progress. It starts as SMS_SENT and becomes a Failed text if any one
     * part reports an error, so one failed part marks the whole message failed.
     */
    private var smsResult = ""
    /** Set by stop(): finish this contact, then end instead of dialling the next. */
    private var stopped = false
    /** Set by Skip: hang up the current call and mark it skipped, not missed. */
    private var skippedIndex = -1
    /** True once onCallAdded ran since the last call was placed. */
    private var callSeen = false
    /**
     * True from onCallAdded until onCallEnded. stop, waitForCaller, resume and onIncoming use it
     * to decide between hanging up, keeping a step or dialling.
     */
    private var inCall = false
    // Voice announcements; the global switch lives in Voice.settings.
    private var voice: Voice? = null

    /** Sent reports for each SMS part, handed to the executor. */
    private val smsSent = object : BroadcastReceiver() {
        // Runs on the main thread. resultCode belongs to this broadcast, so it is read here,
        // before the work moves to the executor.
        override fun onReceive(context: Context, intent: Intent) {
            val code = resultCode
            val current = intent.getIntExtra("index", -1)
            // The run token and contact index come from the extras sendSms put on each part's
            // intent; onSmsPart drops reports that don't match the current run and contact.
            val token = intent.getLongExtra("run", 0L)
            executor.execute { onSmsPart(token, current, code) }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The foreground notification ([Notices.RUN]) goes up straight away. The sent-report receiver
     * is not exported, and sendSms also addresses its intents to this package.
     */
    override fun onCreate() {
        super.onCreate()
        Notices.channels(this)
        startForeground(Notices.RUN, Notices.run(this, "Getting ready…", "", false))
        ContextCompat.registerReceiver(
            this, smsSent, IntentFilter(ACTION_SMS_SENT), ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    /**
     * The intent is parsed here on the main thread; queueing and starting happen on the executor.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        active = this
        // Missing extras fall back to group -1, schedule 1 and the Manual trigger.
        val group = intent?.getIntExtra("group", -1) ?: -1
        val scheduleId = intent?.getIntExtra("schedule", 1) ?: 1
        val trigger = intent?.getStringExtra("trigger") ?: "Manual"
        // A redial pre-filters exactly who to call.
        val only = intent?.getStringExtra(EXTRA_REDIAL)?.let { json ->
            try { JSONArray(json).let { a -> (0 until a.length()).map { i -> Groups.contactOf(a.getJSONObject(i)) } } }
            catch (e: Throwable) { null }
        }
        // A one-off Special-day run carries its own message and mode; no group/schedule.
        val special = intent?.getStringExtra(EXTRA_SPECIAL)
        // Cancels the notice this run was started from; 0 is passed when the intent names none.
        Notices.cancel(this, intent?.getIntExtra("notice", 0) ?: 0)
        executor.execute {
            // Queue, don't race: a second run starts only after the first finishes.
            // A group run that is already running or already queued is ignored.
            val duplicate = (special == null) && ((group == currentGroup && scheduleId == currentSchedule) ||
                queue.any { it.group == group && it.schedule == scheduleId })
            if (!duplicate) queue.addLast(Job(
                group, scheduleId, trigger, only,
                intent?.getStringExtra(EXTRA_TIME),
                special, intent?.getStringExtra(EXTRA_SPECIAL_MODE), intent?.getStringExtra(EXTRA_SPECIAL_MESSAGE),
            ))
            // If a run is already active, the job just waits; finishRun or fail later reach
            // startNextRun and pick it up.
            if (currentGroup == -1 && contacts.isEmpty()) startNextRun()
        }
        // The system won't restart the service with a null intent after killing it.
        return START_NOT_STICKY
    }

    /** Pull the next job off the queue, or finish if it is empty. Executor thread only. */
    private fun startNextRun() {
        // With nothing left to run, the live state is cleared. Foreground is removed only when
        // stopSelfResult succeeds. If a newer start is pending, the service stays up to queue that
        // job.
        val job = queue.removeFirstOrNull() ?: run {
            currentGroup = -1; contacts = emptyList(); currentGroupName = ""; currentGroupId = -1; lastEnded = null
            if (stopSelfResult(lastStartId)) stopForeground(STOP_FOREGROUND_REMOVE)
            return
        }
        // Resolve this run's settings from the group and the schedule that started it.
        // A special-day run has neither — it carries a one-off message and mode instead.
        val group = if (job.special != null) null else Groups.get(this, job.group)
        val rawPlan = group?.schedule(job.schedule)
        // A Roll call run uses its run profile, applied with the floors.
        val rawProfile = rawPlan?.let { RunProfiles.get(this, it.profile) }
        // The run profile, limited by the floors, changes the plan only for a Roll call; other
        // schedules use rawPlan as it is.
        val profiled = if (rawPlan != null && rawProfile != null && rawPlan.isRollCall())
            RunProfiles.applyTo(rawPlan, rawProfile, RunProfiles.floors(this)) else rawPlan
        plan = profiled
        runProfile = if (rawPlan?.isRollCall() == true) rawProfile else null
        currentGroup = job.group
        currentSchedule = job.schedule
        // A pre-filled list (redial, people or special day) wins. Otherwise Groups.toCall picks
        // the contacts from the group and plan. A deleted group gives an empty list.
        contacts = job.only ?: if (group != null) Groups.toCall(this, group, profiled) else emptyList()
        groupName = job.special ?: group?.name ?: "(deleted group)"
        currentGroupName = groupName
        // A special-day run has no group.
        currentGroupId = if (job.special == null) job.group else -1
        // A special-day run carries its own mode + message; otherwise from the schedule.
        val mode = job.specialMode ?: profiled?.mode ?: "ring"
        // For a special day the carried mode decides SMS; otherwise it is the plan's isSms.
        sms = if (job.special != null) mode == "sms" else (profiled != null && profiled.isSms())
        message = job.specialMessage ?: profiled?.message
            ?: "Dear {first_name}, {group} starts at {time}. Would you like to join? See you there!"
        // Roll call needs mode "rollcall", not SMS, and a plan that isn't ringOnly. A special-day
        // run with mode "rollcall" qualifies because its plan is null.
        rollCall = !sms && mode == "rollcall" && (profiled == null || !profiled.ringOnly)
        sim = profiled?.sim ?: "ask"
        currentRingSeconds = Schedule.ringSeconds(this, profiled)
        // skipAfter is only exposed for roll calls; other runs publish 0.
        currentSkipAfter = if (rollCall) (profiled?.skipAfter ?: 0) else 0
        volumeHangUp = rollCall && profiled != null && profiled.volumeHangUp
        // Voice is for the roll call only.
        if (rollCall && profiled != null && profiled.voice) startVoice() else stopVoice()
        // Millisecond start time. Every timer and SMS report from this run compares against it to
        // ignore work left over from an earlier run.
        runToken = System.currentTimeMillis()
        currentRunStart = runToken
        spoken = ""; voiceErrorAt = 0L; voiceError = ""
        paused = false; resumeAt = 0L
        // Callers counted in and quick SMS results belong to one run only.
        countedIn.clear()
        smsFor.clear()
        meetingTime = job.time
        // A redial requires both a pre-filled list and the Redial trigger. A people run with
        // another trigger can still offer a redial at its end.
        redial = job.only != null && job.trigger == "Redial"
        currentTrigger = job.trigger
        stopped = false
        inCall = false
        skippedIndex = -1
        index = 0
        // A fresh roll call clears the last missed list. A redial keeps it so it stays available
        // while the redial runs.
        if (rollCall && !redial) lastMissed = null
        // The run is registered before the checks below, so a failing check still has a run to
        // finish with its reason.
        RunStatus.start(this, job.trigger, groupName, contacts.map { it.name to it.number },
            if (sms) "SMS" else "Call",
            if (job.trigger == "Rota") Schedule.modeLabel("rota") else profiled?.label ?: Schedule.modeLabel(mode))
        // A pre-dial guard against a SIM without a mobile network.
        val deadRadio = Phone.noNetworkReason(this, sim)
        val timeLimit = runProfile?.timeLimitMinutes ?: 0
        // Checks run in this order and the first one that matches fails the run. fail() then moves
        // straight on to the next queued job.
        when {
            job.special == null && group == null -> fail("Failed: group no longer exists")
            job.special == null && profiled == null -> fail("Failed: schedule no longer exists")
            contacts.isEmpty() -> fail("Failed: no contacts in the group")
            rollCall && !Phone.isDefaultDialer(this) ->
                fail("Failed: a Roll call needs NoDemores as the default Phone app")
            sms && !smsAllowed() -> fail("Failed: SMS permission not granted")
            sms && Remote.featureOff(this, "rollcall.sms") -> fail("Failed: SMS isn't in your plan")
            deadRadio != null -> fail("Failed: no mobile network ($deadRadio)")
            else -> {
                // Enforce the run time limit: at the deadline, stop after the current call.
                if (timeLimit > 0) {
                    // Example: a 20-minute limit fires stop() 20 minutes later, but only if the
                    // same run is still going and not already stopped. stop() lets the live call
                    // end rather than cutting it.
                    val token = runToken
                    executor.schedule(Runnable { if (runToken == token && contacts.isNotEmpty() && !stopped) stop() },
                        timeLimit.toLong(), TimeUnit.MINUTES)
                }
                dialNext()
            }
        }
    }

    /** Until SEND_SMS is granted an SMS run must fail on its own status line. */
    private fun smsAllowed(): Boolean =
        ContextCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS) ==
            PackageManager.PERMISSION_GRANTED

    /** The SIM a given person's call or SMS runs through: their own SIM when set, else the run's. */
    private fun simFor(contact: Groups.Contact, callNotSms: Boolean): String {
        // A blank per-contact SIM means the run's own SIM choice applies.
        val own = if (callNotSms) contact.simCall else contact.simSms
        return if (own.isBlank()) sim else own
    }

    /** Fail the current run, log it in the run monitor, and move to the next queued run. */
    private fun fail(status: String) {
        // The run is finished in RunStatus before the notice goes up and the next job starts.
        RunStatus.finish(this, status)
        Notices.runFailed(this, groupName, status.removePrefix("Failed: "))
        startNextRun()
    }

    /** Schedule one step ahead, replacing any earlier one. Executor thread only. */
    private fun schedule(seconds: Long, step: () -> Unit) {
        // cancel(false) doesn't interrupt a step already running. The Runnable clears next before
        // running the step, so the step can schedule its own successor.
        next?.cancel(false)
        next = executor.schedule(Runnable { next = null; step() }, seconds, TimeUnit.SECONDS)
    }

    /** Seconds between contacts. Roll call always spaces calls by at least a few seconds. */
    private fun pause(): Int =
        if (rollCall) maxOf(Schedule.pauseSeconds(this, plan), ROLL_CALL_GAP_SECONDS)
        else Schedule.pauseSeconds(this, plan)

    /**
     * Called through callAdded from outside the service. Calls seen while idle are ignored.
     * callSeen is what placeCall's 15-second check looks for.
     */
    private fun onCallAdded() {
        executor.execute {
            if (currentGroup == -1 && contacts.isEmpty()) return@execute
            callSeen = true
            inCall = true
        }
    }

    /**
     * A call ended. ended is index - 1 because dialNext already advanced. After a stop, dialNext
     * goes straight to finishRun. While paused, nothing is scheduled. Example: with 5 contacts,
     * index 3 and countedIn {3,4}, nobody is pending, so dialNext runs now and finishes the run
     * without a pause.
     */
    private fun onCallEnded() {
        executor.execute {
            if (contacts.isEmpty()) return@execute
            inCall = false
            val ended = index - 1
            if (ended == skippedIndex) RunStatus.callStatus(this, ended, SKIPPED)
            if (voice != null && rollCall) say(endedLines(ended))
            if (stopped) { dialNext(); return@execute }
            if (paused) return@execute
            // Pause before the next call only if someone not yet counted in is left.
            val stillPending = (index until contacts.size).any { it !in countedIn }
            if (!stillPending) { dialNext(); return@execute }
            schedule(pause().toLong()) { dialNext() }
        }
    }

    /** Hold the run while someone is calling in. Executor thread. */
    private fun waitForCaller() {
        // A stopped run isn't held, since it is only waiting to finish.
        if (contacts.isEmpty() || stopped) return
        paused = true
        resumeAt = 0L
        // A step pending for a live call stays.
        if (!inCall) { next?.cancel(false); next = null }
    }

    /** Go on, unless we'd dial on top of a live call. */
    private fun resume() {
        // Called through resumeRun. If a call is live, only the hold is lifted; onCallEnded then
        // continues the run.
        if (contacts.isEmpty() || !paused) return
        paused = false
        resumeAt = 0L
        if (!inCall) dialNext()
    }

    /** A call came in between our calls: hold the run. Executor thread. */
    private fun onIncoming() {
        // A call that comes in while our own call is live doesn't hold the run.
        if (contacts.isEmpty() || stopped || inCall) return
        waitForCaller()
    }

    /** The incoming call ended: resume after a wait, or for an unanswered call in a
     *  scheduled run, leave the choice to the operator. */
    private fun onIncomingEnded(answered: Boolean) {
        // A resume already timed stays with its timer.
        if (contacts.isEmpty() || stopped || !paused || inCall || resumeAt > 0L) return
        // For an unanswered incoming call in a scheduled run, the run stays paused with no timer
        // until resumeRun or stopRun.
        if (!answered && currentTrigger == "Scheduled") {
            Notices.update(this, Notices.run(this, "Waiting · $groupName",
                "A call came in. Open the call screen to go on or stop.", rollCall))
            return
        }
        // resumeAfter defaults to 10 seconds and is clamped at 0. resumeAt is the wall-clock
        // resume time in ms, shown on the call screen.
        val wait = (plan?.resumeAfter ?: 10).coerceAtLeast(0)
        resumeAt = System.currentTimeMillis() + wait * 1000L
        schedule(wait.toLong()) {
            paused = false
            resumeAt = 0L
            dialNext()
        }
    }

    // Who called in during this run, by contact index. Executor thread only.
    private val countedIn = mutableSetOf<Int>()

    /** Is this number still to be called later in the run? */
    fun notCalledYet(number: String): Boolean {
        // Reached through waitingInRun, so this runs on the caller's thread rather than the
        // executor. A number whose key is empty never matches, and a stopped run calls no one else.
        val key = CallHistory.key(number)
        if (key.isEmpty() || stopped) return false
        val from = index
        return contacts.withIndex().any { (i, c) ->
            i >= from && i !in countedIn && CallHistory.key(c.number) == key
        }
    }

    /** A contact called in: mark them answered and don't call them. Executor thread. */
    private fun countCaller(number: String) {
        // Every contact with the caller's key is counted in, except those already dialled whose
        // status counts as reached. Example: if contact 1 answered earlier and contacts 1 and 5
        // share the number, only 5 becomes CALLED_IN.
        val key = CallHistory.key(number)
        val hit = contacts.indices.filter { i ->
            CallHistory.key(contacts[i].number) == key &&
                !(i < index && RunStatus.reached(RunStatus.callStatusOf(this, i) ?: ""))
        }
        for (i in hit) {
            countedIn += i
            RunStatus.callStatus(this, i, CALLED_IN)
        }
        // The next-person preview skips anyone who has just been counted in.
        nextName = contacts.indices.firstOrNull { it >= index && it !in countedIn }
            ?.let { contacts[it].name.ifBlank { contacts[it].number } } ?: ""
    }

    /**
     * stopped makes the next dialNext finish the run; index stays, so the contact in progress is
     * still index - 1. During a call, the hang-up leads to onCallEnded, which sees stopped and
     * calls dialNext.
     */
    private fun stop() {
        if (contacts.isEmpty()) return
        stopped = true
        if (inCall) main.post { ReminderInCallService.hangUpCurrent() }
        else {
            next?.cancel(false)
            next = null
            dialNext()
        }
    }

    /**
     * Only works during a call. The hang-up then reaches onCallEnded, which marks skippedIndex as
     * SKIPPED.
     */
    private fun skip() {
        if (contacts.isEmpty() || !inCall) return
        skippedIndex = index - 1
        main.post { ReminderInCallService.hangUpCurrent() }
    }

    /** Send a quick SMS to the person being called and hang up the call.
     *  No-op if SMS isn't allowed. */
    private fun smsCurrentContact() {
        // The contact of the call in progress, as index has already moved past it.
        val ended = index - 1
        val c = contacts.getOrNull(ended) ?: return
        if (!smsAllowed() || Remote.featureOff(this, "rollcall.sms")) return
        val body = "Hi {first_name}, I called you for {group}. Please call me back."
        // The result is held until finishRun, which adds it to this contact's final status.
        smsFor += ended to sendQuick(c, body)
        if (inCall) main.post { ReminderInCallService.hangUpCurrent() }
    }

    /** Send a templated SMS without sent reports; true if handed to the SmsManager. */
    private fun sendQuick(c: Groups.Contact, template: String): Boolean = try {
        // No sent intents are passed, so true only means the SmsManager accepted the message, not
        // that the network sent it.
        val mgr = Phone.smsManager(this, simFor(c, callNotSms = false))
        // {time} is the redial's carried meeting time, else the plan's time, else blank.
        val sentAt = meetingTime ?: plan?.time ?: ""
        val parts = mgr.divideMessage(Groups.messageFor(template, groupName, c, sentAt))
        mgr.sendMultipartTextMessage(c.number, null, parts, null, null)
        true
    } catch (e: Exception) { false }

    /**
     * The central step: it advances to the next contact not yet counted in and either dials,
     * texts, finishes the run or stops it for lack of network.
     */
    private fun dialNext() {
        next?.cancel(false)
        next = null
        // A hold blocks dialling, but a stop during a hold still goes on to finishRun.
        if (paused && !stopped) return
        // Skip anyone who already called in.
        while (index < contacts.size && index in countedIn) index++
        if (stopped || index >= contacts.size) { nextName = ""; finishRun(); return }
        val i = index
        // index is post-incremented here, which is why the contact in progress is always index -
        // 1.
        val contact = contacts[index++]
        nextName = contacts.indices.firstOrNull { it >= index && it !in countedIn }
            ?.let { contacts[it].name.ifBlank { contacts[it].number } } ?: ""
        val number = contact.number
        val personSim = simFor(contact, callNotSms = !sms)
        // A contact whose SIM has no network stops the whole run and moves to the next queued job.
        val radio = Phone.noNetworkReason(this, personSim)
        if (radio != null) {
            // Without a network every remaining call would fail: stop the run here.
            RunStatus.callStatus(this, i, "Failed: no mobile network")
            RunStatus.finish(this, "Stopped: no mobile network ($radio)")
            Notices.runFailed(this, groupName, "no mobile network ($radio)")
            startNextRun()
            return
        }
        RunStatus.setCurrent(this, i)
        // Position is 1-based, e.g. the first contact of 8 shows "1 of 8".
        val pos = "${i + 1} of ${contacts.size}"
        currentContact = Triple(contact.name.ifBlank { number }, number, pos)
        val title = if (sms) "SMS · $groupName · $pos"
            else "${if (rollCall) "Roll call" else "Ring only"} · $groupName · ${if (rollCall) "call $pos" else pos}"
        Notices.update(this, Notices.run(this, title, contact.name.ifBlank { number }, rollCall))
        if (sms) {
            sendSms(i, contact)
        } else {
            if (voice != null) {
                val settings = Voice.settings(this)
                val lines = ArrayList<String>()
                // Example: with 7 contacts, "Halfway" is said before contact index 3 (the fourth).
                // Runs of fewer than 6 contacts never hear it.
                if (i == 0 && settings.sayStart)
                    lines.add("Starting the roll call, ${contacts.size} ${if (contacts.size == 1) "person" else "people"}")
                if (settings.sayHalfway && contacts.size >= 6 && i == contacts.size / 2) lines.add("Halfway")
                lines.add("Calling ${Phonebook.spokenName(this, contact)}")
                say(lines)
            }
            // Each contact's call goes out on their own call SIM if set, else the run's.
            placeCall(i, number, personSim)
        }
    }

    /** Place a call via TelecomManager.placeCall and time the step after it. */
    private fun placeCall(current: Int, number: String, personSim: String) {
        // Any unexpected exception here is logged on this contact and the run moves on after a
        // pause; only permission problems fail the whole run.
        try {
            val telecom = getSystemService(TELECOM_SERVICE) as TelecomManager
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
                RunStatus.callStatus(this, current, "Failed: CALL_PHONE permission not granted")
                fail("Failed: CALL_PHONE permission not granted"); return
            }
            try {
                RunStatus.callStatus(this, current, "Call placed")
                // callSeen is reset just before placing, so the 15-second check only counts this
                // call. awaitingCall lets the in-call side tell this run's call apart through
                // takeAwaitedCall.
                callSeen = false
                awaitingCall = true
                val telUri = Uri.fromParts("tel", number, null)
                val extras = Bundle()
                // Route this contact's call through their SIM when one is chosen; else the run's.
                Phone.simAccount(this, personSim)?.let {
                    extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, it)
                }
                telecom.placeCall(telUri, extras)
            } catch (e: SecurityException) {
                RunStatus.callStatus(this, current, "Failed: ${e.message ?: "security exception"}")
                fail("Failed: not allowed to place calls"); return
            }
            // As the default Phone app, check that the call actually started.
            if (Phone.isDefaultDialer(this))
                // As the default Phone app, a call not seen within 15 seconds is marked failed and
                // skipped. Once seen, a roll call waits up to 1785 more seconds, 30 minutes in
                // all, in case onCallEnded never arrives. Other runs wait ring + pause + 20, e.g.
                // 10 + 5 + 20 = 35 seconds. Without the default-dialer role, that same sum is used
                // directly.
                schedule(CALL_START_SECONDS) {
                    if (callSeen) schedule(
                        // Roll call normally moves on when the call ends; this is a backstop.
                        if (rollCall) ROLL_CALL_FALLBACK_SECONDS - CALL_START_SECONDS
                        else currentRingSeconds + pause() + FALLBACK_EXTRA_SECONDS
                    ) { dialNext() }
                    else {
                        RunStatus.callStatus(this, current, "Failed: the call didn't start")
                        dialNext()
                    }
                }
            else
                schedule(currentRingSeconds + pause() + FALLBACK_EXTRA_SECONDS) { dialNext() }
        } catch (e: Exception) {
            // Never let a call-start failure kill the whole run — log it and move on.
            RunStatus.callStatus(this, current, "Failed: ${e.message ?: e.javaClass.simpleName}")
            // Only one contact's failure is recorded; the run continues.
            schedule(pause().toLong()) { dialNext() }
        }
    }

    /** Send the run's SMS to this contact, with a sent report per part. */
    private fun sendSms(current: Int, contact: Groups.Contact) {
        try {
            val mgr = Phone.smsManager(this, simFor(contact, callNotSms = false))
            val sentAt = meetingTime ?: plan?.time ?: ""
            val body = Groups.messageFor(message, groupName, contact, sentAt)
            val parts = mgr.divideMessage(body)
            // smsPartsLeft counts down one per sent report. Each part's intent carries the contact
            // index and run token.
            smsPartsLeft = parts.size
            smsResult = SMS_SENT
            val sentIntents = ArrayList<PendingIntent>()
            for (n in parts.indices)
                sentIntents.add(
                    PendingIntent.getBroadcast(
                        this, current * 4 + n,
                        Intent(ACTION_SMS_SENT).setPackage(packageName)
                            .putExtra("index", current).putExtra("run", runToken),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    )
                )
            // Status stays "Sending SMS" until every part has reported or the timeout fires.
            RunStatus.callStatus(this, current, "Sending SMS")
            mgr.sendMultipartTextMessage(contact.number, null, parts,
                ArrayList(sentIntents), null)
            // Timeout: if no sent report arrives, move on.
            schedule(SMS_TIMEOUT_SECONDS) {
                // The 30-second timeout marks the SMS unconfirmed and moves on. onSmsPart replaces
                // this step through schedule() once every part has reported.
                RunStatus.callStatus(this, current, "Failed: the network didn't confirm the SMS"); dialNext()
            }
        } catch (e: Exception) {
            RunStatus.callStatus(this, current, "Failed: ${e.message ?: e.javaClass.simpleName}")
            // A send that throws waits only the short SMS gap before the next contact.
            schedule(SMS_GAP_SECONDS.toLong()) { dialNext() }
        }
    }

    /** One sent report for an SMS part; once all parts reported, record and move on. Executor thread. */
    private fun onSmsPart(token: Long, current: Int, code: Int) {
        // Reports are ignored unless they are for this SMS run and for the contact being texted.
        if (contacts.isEmpty() || !sms || token != runToken || current != index - 1) return
        if (code != Activity.RESULT_OK) {
            // The last failing part sets the text shown; all non-OK codes mark the contact failed.
            smsResult = "Failed: " + when (code) {
                SmsManager.RESULT_ERROR_RADIO_OFF -> "the mobile network is off"
                SmsManager.RESULT_ERROR_NULL_PDU -> "the message couldn't be made"
                SmsManager.RESULT_ERROR_NO_SERVICE -> "no service"
                SmsManager.RESULT_ERROR_LIMIT_EXCEEDED -> "too many SMS (Android's limit)"
                else -> "not sent (carrier or limit, code $code)"
            }
        }
        // Example: for a 3-part message, the first two reports only count down; the third records
        // the result.
        if (--smsPartsLeft > 0) return
        RunStatus.callStatus(this, current, smsResult)
        if (stopped) { dialNext(); return }
        // Texts are spaced by at least SMS_GAP_SECONDS (2), even if the plan's pause is shorter.
        schedule(maxOf(pause(), SMS_GAP_SECONDS).toLong()) { dialNext() }
    }

    /** Quick SMS sent during the run, per contact index, added to their status at the end. */
    private val smsFor = mutableListOf<Pair<Int, Boolean>>()

    private fun finishRun() {
        // Quick SMS results are appended to the final statuses, e.g. "No answer · SMS sent".
        smsFor.forEach { (i, delivered) ->
            val s = RunStatus.callStatusOf(this, i).orEmpty()
            RunStatus.callStatus(this, i, s + " · " + if (delivered) "SMS sent" else "SMS failed")
        }
        smsFor.clear()
        var results = contacts.indices.map { RunStatus.callStatusOf(this, it).orEmpty() }

        // Text who the roll call didn't reach, when the schedule asks for it — never on a stop.
        // Only after a roll call that wasn't stopped, when the plan asks for it and SMS is allowed
        // and in the plan. Each unreached contact gets one text, and results are re-read
        // afterwards.
        if (rollCall && !stopped && plan?.smsNotReached == true && smsAllowed() &&
            !Remote.featureOff(this, "rollcall.sms")) {
            results.forEachIndexed { i, status ->
                if (!RunStatus.reached(status)) {
                    val sent = sendQuick(contacts[i],
                        "Hi {first_name}, I called you for {group}. Please call me back.")
                    RunStatus.callStatus(this, i, "$status · ${if (sent) SMS_SENT else "SMS failed"}")
                }
            }
            results = contacts.indices.map { RunStatus.callStatusOf(this, it).orEmpty() }
        }

        // Counted from the final statuses, so a contact whose status begins "Failed" counts even
        // if an SMS note was added.
        val failed = results.count { it.startsWith("Failed") }
        paused = false
        resumeAt = 0L
        RunStatus.finish(this, when {
            stopped -> "Stopped by you"
            failed == 0 -> "Completed OK"
            else -> "Completed with $failed failed call(s)"
        })
        // Everyone who didn't answer.
        val toRepeat = contacts.filterIndexed { i, _ -> !results[i].startsWith("Answered") }
        // toRepeat holds everyone whose status isn't "Answered", including skipped and failed
        // contacts. Example: 8 contacts with 6 answered gives "6 of 8 reached".
        if (voice != null && Voice.settings(this).saySummary)
            say(listOf(
                if (toRepeat.isEmpty()) "Roll call done, everyone answered"
                else "Roll call done, ${contacts.size - toRepeat.size} of ${contacts.size} reached",
            ))
        // Redial only for a roll call of a group — never for a redial itself.
        if (rollCall && !redial && !stopped && toRepeat.isNotEmpty() && currentGroup >= 0) {
            // With retry set, the redial job jumps the queue without passing onStartCommand's
            // duplicate check. It runs with redial = true, so it offers no redial itself.
            lastMissed = Triple(currentGroup, currentSchedule, toRepeat)
            if ((runProfile?.retry ?: 0) > 0)
                queue.addFirst(Job(currentGroup, currentSchedule, "Redial", toRepeat, null, null, null, null))
            else Notices.redialOffer(this, currentGroup, currentSchedule, groupName, toRepeat)
        }
        // Whatever the outcome, control passes to the next queued job or to service shutdown.
        startNextRun()
    }

    // ── Voice (roll call only) ────────────────────────────────────────────────
    /** Create and start the Voice engine on the main thread. Idempotent. */
    private fun startVoice() {
        // voice is set before start is posted, so say() can queue lines straight away. The error
        // callback stamps voiceErrorAt and voiceError for the call screen.
        if (voice != null) return
        val v = Voice(this) { reason ->
            voiceErrorAt = System.currentTimeMillis(); voiceError = reason
            Usage.event(this, "voice_error", mapOf("why" to reason))
        }
        voice = v
        main.post { v.start() }
    }

    /** Stop and release the Voice engine on the main thread. Idempotent. */
    private fun stopVoice() {
        // voice is cleared at once so further say() calls are dropped; shutdown happens on the
        // main thread.
        val v = voice ?: return
        voice = null
        main.post { v.shutdown() }
    }

    /** Have Voice say these lines, and remember them for the call screen. */
    private fun say(lines: List<String>) {
        val v = voice ?: return
        if (lines.isEmpty()) return
        // The last lines spoken are kept for the call screen as one string.
        spoken = lines.joinToString(". ")
        v.say(lines)
    }

    /** What to say once a call has ended: how it went and, if set, how many are left. */
    private fun endedLines(ended: Int): List<String> {
        val settings = Voice.settings(this)
        // In "name" mode only the calling line is spoken, nothing after each call.
        if (settings.say == "name") return emptyList()
        val contact = contacts.getOrNull(ended) ?: return emptyList()
        val status = RunStatus.callStatusOf(this, ended).orEmpty()
        val word = when {
            ended == skippedIndex -> "skipped"
            status.startsWith("Answered") -> "answered"
            status.startsWith("Failed") -> "the call failed"
            else -> "no answer"
        }
        val name = contact.name.ifBlank { "This person" }
        val out = mutableListOf("$name, $word")
        if (settings.say == "next") {
            // Example: index 4 of 6 contacts with contact 5 counted in leaves 1, so it says "1
            // left". A stopped run has no one left.
            val left = if (stopped) 0 else (index until contacts.size).count { it !in countedIn }
            out.add(if (left == 0) "That was the last one" else "$left left")
        }
        return out
    }

    override fun onDestroy() {
        // A receiver that is already gone is tolerated. active is cleared only if it still points
        // at this instance.
        try { unregisterReceiver(smsSent) } catch (ignore: Throwable) {}
        if (active === this) active = null
        // A run cut short must not stay reported as running.
        if (RunStatus.isRunning(this)) RunStatus.finish(this, "Interrupted (service stopped early)")
        // Give the voice a moment to finish before shutting it down.
        voice?.let { v -> main.postDelayed({ v.shutdown() }, 4000L) }
        executor.shutdownNow()
        super.onDestroy()
    }

    /**
     * Forwarded here by callConnected on the executor.
     */
    private fun onConnected() {}

    companion object {
        /**
         * Scoped to the package; sendSms also sets the package on each intent.
         */
        private const val ACTION_SMS_SENT = "group.betterliving.nodemores.SMS_SENT"
        const val CALLED_IN = "Answered · called in"
        /**
         * How long placeCall waits for onCallAdded before marking the call as not started.
         */
        private const val CALL_START_SECONDS = 15L
        const val DEFAULT_RING_SECONDS = 10
        const val EXTRA_REDIAL = "redial"
        const val EXTRA_SPECIAL = "special"
        const val EXTRA_SPECIAL_MESSAGE = "special_message"
        const val EXTRA_SPECIAL_MODE = "special_mode"
        const val EXTRA_TIME = "time"
        private const val FALLBACK_EXTRA_SECONDS = 20L
        /**
         * Backstop for a roll call, counted from the moment the call is placed.
         */
        private const val ROLL_CALL_FALLBACK_SECONDS = 1800L
        private const val ROLL_CALL_GAP_SECONDS = 3
        const val SKIPPED = "Skipped by you"
        private const val SMS_GAP_SECONDS = 2
        const val SMS_SENT = "SMS sent"
        private const val SMS_TIMEOUT_SECONDS = 30L

        /**
         * Set in onStartCommand. When it is null, all forwarding entry points do nothing.
         */
        @Volatile private var active: CallSequenceService? = null
        /**
         * Set when a run places a call and cleared by takeAwaitedCall.
         */
        @Volatile private var awaitingCall = false
        /**
         * Set by hangUpAs; takeEndReason hands it out once and clears it.
         */
        @Volatile private var endReason: String? = null

        // Live state for the call screen, written by the running service.
        @Volatile var currentRunStart = 0L
            private set
        @Volatile var currentSkipAfter = 0
            private set
        @Volatile var lastEnded: Ended? = null
        @Volatile var lastMissed: Triple<Int, Int, List<Groups.Contact>>? = null
        /** True while the run is being held for a caller. */
        @Volatile var paused = false
            private set
        /** When a timed resume happens; 0 means none is scheduled. */
        @Volatile var resumeAt = 0L
            private set
        @Volatile var rollCall = false
            private set
        @Volatile var voiceErrorAt = 0L
            private set
        @Volatile var volumeHangUp = false
            private set
        @Volatile var currentRingSeconds: Int = DEFAULT_RING_SECONDS
            private set
        /** Name (or number), number and position of the contact being called. */
        @Volatile var currentContact: Triple<String, String, String> = Triple("", "", "")
            private set
        @Volatile var currentGroupName = ""
            private set
        @Volatile var currentGroupId = -1
            private set
        @Volatile var spoken = ""
            private set
        @Volatile var voiceError = ""
            private set
        /** The next person to be called, by name. */
        @Volatile var nextName = ""
            private set

        /** Ring length: the plan's unless timing is customised and a local value is set. */
        fun ringSeconds(c: Context): Int {
            // Example: timing not customised and a plan value of 25 gives 25. Customised with a
            // local 40 gives 40. A local value of -1 falls back to the plan, else
            // DEFAULT_RING_SECONDS (10).
            val local = c.getSharedPreferences("roomphones", Context.MODE_PRIVATE).getInt("ring_seconds", -1)
            val planned = Remote.planRingSeconds(c)
            return if ((!Remote.timingCustom(c) && planned != null) || local <= 0)
                planned ?: DEFAULT_RING_SECONDS
            else local
        }

        /**
         * Both callbacks go straight to the running instance, if any, which then moves onto the
         * executor.
         */
        fun callAdded() { active?.onCallAdded() }

        fun callEnded() { active?.onCallEnded() }

        /** Hang up the current call and tag it with a Review reason, when a group is running. */
        fun hangUpAs(c: Context, reason: String, number: String, name: String) {
            // The reason is stored before hanging up, so it can be picked up through
            // takeEndReason. A Review tag is set only when the reason maps to one and a group run
            // is active.
            endReason = reason
            val tag = HangUp.reviewTag(reason)
            if (tag != null && currentGroupId >= 0)
                Review.set(c, currentGroupId, number, name, tag)
            ReminderInCallService.hangUpCurrent()
        }

        /**
         * Read and clear in one step, so each reason is handed out at most once.
         */
        fun takeEndReason(): String? { val r = endReason; endReason = null; return r }

        /** Remove the reason stamped on the call that just ended. */
        fun undoLastReason(c: Context) {
            // Does nothing unless there is a last ended call whose status carries a reason. It
            // also updates call history and removes any Review entry that reason made.
            val last = lastEnded ?: return
            val previous = HangUp.reasonOf(last.status) ?: return
            val restored = HangUp.withoutReason(last.status)
            RunStatus.callStatus(c, last.index, restored)
            CallHistory.setOutcome(c, last.number, last.status, restored)
            if (HangUp.reviewTag(previous) != null && currentGroupId >= 0)
                Review.done(c, currentGroupId, listOf(last.number))
            lastEnded = last.copy(status = restored)
        }

        /**
         * Forwarded onto the executor like the other callbacks.
         */
        fun callConnected() { active?.let { it.executor.execute { it.onConnected() } } }

        /** True once if a call was placed by the run — reads and clears the flag. */
        fun takeAwaitedCall(): Boolean { val awaited = awaitingCall; awaitingCall = false; return awaited }

        /**
         * These entry points forward onto the executor, so they are ignored if no service instance
         * is active.
         */
        fun resumeRun() { active?.let { it.executor.execute { it.resume() } } }

        fun incomingStarted() { active?.let { it.executor.execute { it.onIncoming() } } }

        fun incomingEnded(answered: Boolean) { active?.let { it.executor.execute { it.onIncomingEnded(answered) } } }

        fun countIn(number: String) { active?.let { it.executor.execute { it.countCaller(number) } } }

        /**
         * Runs on the calling thread, not the executor, and gives false when no run is active.
         */
        fun waitingInRun(number: String): Boolean = active?.notCalledYet(number) == true

        /** Stop the run after the current call finishes. */
        fun stopRun() { active?.let { it.executor.execute { it.stop() } } }

        fun skipCurrent() { active?.let { it.executor.execute { it.skip() } } }

        fun smsCurrent() { active?.let { it.executor.execute { it.smsCurrentContact() } } }

        /** Call exactly these contacts again, under the Redial trigger. */
        fun redialIntent(c: Context, groupId: Int,
                         scheduleId: Int, people: List<Groups.Contact>): Intent =
            peopleIntent(c, groupId, scheduleId, people, "Redial")

        /** A run of a group's schedule that calls only the given people. */
        fun peopleIntent(c: Context, groupId: Int, scheduleId: Int, people: List<Groups.Contact>,
                         trigger: String, time: String? = null): Intent {
            // The time extra may be null, in which case the run uses the plan's time for {time}.
            val intent = ScheduleReceiver.runIntent(c, groupId, scheduleId, trigger).putExtra(EXTRA_TIME, time)
            val array = JSONArray()
            for (contact in people) array.put(Groups.contactJson(contact))
            return intent.putExtra(EXTRA_REDIAL, array.toString())
        }

        /** A one-off, no-group run to a special day's people. */
        fun specialIntent(c: Context, label: String, mode: String, message: String,
                          people: List<Groups.Contact>): Intent {
            // Group -1 and a special label make startNextRun use only the carried people, mode and
            // message. onStartCommand never treats a special-day run as a duplicate.
            val intent = Intent(c, CallSequenceService::class.java)
                .putExtra("group", -1).putExtra("trigger", "Special day")
                .putExtra(EXTRA_SPECIAL, label)
                .putExtra(EXTRA_SPECIAL_MODE, mode).putExtra(EXTRA_SPECIAL_MESSAGE, message)
            val array = JSONArray()
            for (contact in people) array.put(Groups.contactJson(contact))
            return intent.putExtra(EXTRA_REDIAL, array.toString())
        }
    }
}
