/*
 * Builds the More page into the LinearLayout the shell passes in, adding its sections one after
 * another. The same root is kept, so a local redraw clears it and runs build again. The
 * activity-result launchers are registered when the page is constructed, and their callbacks feed
 * back into the same two paths: changed() or redraw(). Two pieces of state live across builds: the
 * id of the run profile being edited and the voice engine made by the first Test. Everything else
 * is read fresh from preferences or the helper objects on each build.
 */
package group.betterliving.nodemores

import android.Manifest
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import group.betterliving.brand.Tokens
import java.text.SimpleDateFormat
import java.time.LocalTime
import java.util.Date
import java.util.Locale

/**
 * The More page: the account, export and import, phone access, settings, Focus mode, the voice,
 * run profiles, usage reports and history, one section each. [changed] rebuilds every page (an
 * import or a sync may change them all); what only this page shows redraws this page alone.
 */
class MorePage(private val activity: MainActivity, private val changed: () -> Unit) {
    /**
     * Sync results and voice messages arrive on other threads, so they are posted through this
     * handler before any toast or view is touched.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The container from the latest build. It is null until the shell first builds the page, and
     * redraw does nothing then.
     */
    private var root: LinearLayout? = null
    /** The id of the user's run profile whose fields are open, if any. */
    private var editing: String? = null
    /** Started on the first Test and kept, so each Test doesn't start another engine. */
    private var voice: Voice? = null

    // The page is made in onCreate, before the activity starts, so the launchers register here.
    private val exportPicker = activity.registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri -> uri?.let { export(it) } }
    /**
     * A null uri means the picker was backed out of, and nothing happens. Both JSON and plain-text
     * files may be chosen.
     */
    private val importPicker = activity.registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> uri?.let { importFile(it) } }
    /**
     * The callback gets a map from each asked permission to whether it was granted. changed() runs
     * whatever the outcome, so a refusal still redraws the access lines.
     */
    private val askPermissions = activity.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        // The phonebook was indexed without contacts; index it again now that it can read them.
        if (result[Manifest.permission.READ_CONTACTS] == true) Phonebook.forget(activity)
        changed()
    }
    // The Phone app role and the exact-alarm setting both come back here to show the new state.
    private val returned = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { redraw() }

    /**
     * Read from the activity on each use rather than kept, so the page always draws with the Ui
     * the activity holds.
     */
    private val ui get() = activity.ui
    /**
     * The same preferences file LinkedSync keeps its timestamp in. This page reads and writes
     * ring_seconds, pause_seconds, new_groups_linked and theme there.
     */
    private fun prefs() = activity.getSharedPreferences("roomphones", Context.MODE_PRIVATE)

    /** Fills the page; the shell calls it again on every rebuild. */
    fun build(root: LinearLayout) {
        // Kept so redraw can rebuild into the same container later.
        this.root = root
        // The order of these calls is the order of the sections on screen, since each one only
        // appends to root.
        account(root)
        transfer(root)
        access(root)
        settings(root)
        focus(root)
        voice(root)
        profiles(root)
        usage(root)
        history(root)
    }

    private fun redraw() {
        // removeAllViews must come first because build only appends; without it every section
        // would appear twice.
        root?.let { it.removeAllViews(); build(it) }
    }

    // ── account

    private fun account(root: LinearLayout) {
        heading(root, "Account")
        // Signed out, the section shows only the sign-in button and returns before the email and
        // sync lines.
        if (!Account.signedIn(activity)) {
            line(root, "Not signed in: everything stays on this phone.", ui.mute)
            row(root, ui.button("Sign in with Google", primary = true) {
                // The callback gets a Result. Success rebuilds every page, and failure only toasts
                // the message.
                Account.signIn(activity) { result ->
                    result.onSuccess { say("Signed in as ${Account.email(activity)}"); changed() }
                        .onFailure { say("Sign-in failed: ${it.message}") }
                }
            })
            return
        }
        line(root, Account.email(activity))
        val at = Account.lastSync(activity)
        // A last-sync time of 0 means no sync has happened yet.
        line(root, if (at == 0L) "Not synced yet" else "Last synced ${stamp(at)}", ui.mute)
        line(root, if (Account.isCallingPhone(activity)) "This phone places the calls."
            else "Another phone places the calls.")
        row(root,
            ui.button("Sync now") {
                // The thread holds the application context, which outlives the activity if it is
                // recreated while the sync runs.
                val app = activity.applicationContext
                Thread {
                    // runCatching keeps a throwing sync from crashing the thread and carries the
                    // outcome to the main thread.
                    val outcome = runCatching { Account.sync(app) }
                    main.post {
                        // Only new groups need every page rebuilt; the last-sync line is this page's.
                        outcome.onSuccess { if (it) changed() else redraw() }
                            .onFailure { say("Sync failed: ${it.message}"); redraw() }
                    }
                }.start()
            },
            ui.button("Sign out") { Account.signOut(activity); changed() },
        )
    }

    // ── export and import

    private fun transfer(root: LinearLayout) {
        heading(root, "Export and import")
        line(root, "Groups, special days, settings and recent runs, in one file.", ui.mute)
        row(root,
            ui.button("Export") { exportPicker.launch("schedule.json") },
            ui.button("Import") { importPicker.launch(arrayOf("application/json", "text/plain")) },
        )
    }

    private fun export(uri: Uri) {
        val done = runCatching {
            // Mode "wt" truncates an existing file, so a shorter export leaves no old bytes at its
            // end. A null stream throws at !!, and runCatching reports it.
            activity.contentResolver.openOutputStream(uri, "wt")!!
                .use { it.write(Account.exportJson(activity).toByteArray()) }
        }
        // fold turns success or failure into a single toast.
        say(done.fold({ "Exported." }, { "Could not write the file: ${it.message}" }))
    }

    private fun importFile(uri: Uri) {
        val text = runCatching {
            // The whole file is read as UTF-8. On failure getOrElse toasts, and its return leaves
            // importFile itself.
            activity.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
        }.getOrElse { say("Could not read the file: ${it.message}"); return }
        // importJson checks the text before it writes anything, so a refused file changes nothing.
        if (!Account.importJson(activity, text)) {
            say("That file is not an export; nothing was changed.")
            return
        }
        say("Imported.")
        // An import may touch groups, settings and runs, so every page is rebuilt.
        changed()
    }

    // ── phone access

    /** The permissions the jobs need, each with the name the page shows. */
    private fun needed(): List<Pair<String, String>> = listOfNotNull(
        Manifest.permission.CALL_PHONE to "Calls",
        Manifest.permission.READ_PHONE_STATE to "Phone state",
        Manifest.permission.READ_CONTACTS to "Contacts",
        Manifest.permission.READ_CALL_LOG to "Call log",
        // Notifications are asked for only from Android 13.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.POST_NOTIFICATIONS to "Notifications" else null,
        if (Home.SMS_ON) Manifest.permission.SEND_SMS to "SMS" else null,
    )

    private fun access(root: LinearLayout) {
        heading(root, "Phone access")
        // The role button appears only while another app holds the Phone role.
        if (Phone.isDefaultDialer(activity)) {
            line(root, "This app is the default Phone app.")
        } else {
            line(root, "Not the default Phone app: Focus mode, the call screen and the call history need it.")
            row(root, ui.button("Make it the default Phone app") {
                val roles = activity.getSystemService(RoleManager::class.java)
                // ROLE_DIALER asks the system to make this app the Phone app. The answer comes
                // back through returned.
                returned.launch(roles.createRequestRoleIntent(RoleManager.ROLE_DIALER))
            })
        }
        // missing is worked out once and then checked for each line. For example, with only the
        // call log refused, just "Call log: not allowed" shows.
        val missing = needed().filter { activity.checkSelfPermission(it.first) != PackageManager.PERMISSION_GRANTED }
        for ((perm, name) in needed()) {
            line(root, "$name: " + if (missing.any { it.first == perm }) "not allowed" else "allowed")
        }
        if (missing.isNotEmpty()) {
            // The names are lowercased and joined with commas, as in "Allow calls, contacts".
            row(root, ui.button("Allow ${missing.joinToString { it.second.lowercase() }}", primary = true) {
                askPermissions.launch(missing.map { it.first }.toTypedArray())
            })
        }
        if (ScheduleReceiver.canSchedule(activity)) {
            line(root, "Exact alarms: allowed")
        } else {
            line(root, "Exact alarms: off, so schedules may run late.")
            row(root, ui.button("Allow exact alarms") {
                // The package uri opens this app's own exact-alarm switch rather than a list of
                // apps.
                returned.launch(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:${activity.packageName}")))
            })
        }
    }

    // ── settings

    private fun settings(root: LinearLayout) {
        heading(root, "Settings")
        // The timing fields show only when the remote config allows custom timing.
        if (Remote.timingCustom(activity)) {
            val ring = number(root, "Ring seconds", CallSequenceService.ringSeconds(activity))
            val pause = number(root, "Pause seconds", Limits.gapSeconds(activity))
            row(root, ui.button("Save timing") {
                // toIntOrNull gives null for an empty, non-numeric or overflowing entry, and the
                // check below refuses it.
                val r = ring.text.toString().toIntOrNull()
                val p = pause.text.toString().toIntOrNull()
                if (r == null || r < 1 || p == null || p < 0) {
                    say("Ring seconds must be 1 or more, pause seconds 0 or more.")
                    return@button
                }
                // Both values are written together and only after both pass, so a bad entry leaves
                // the saved timing as it was.
                prefs().edit().putInt("ring_seconds", r).putInt("pause_seconds", p).apply()
                // The change is marked before a sync is asked for, as the theme choice below also
                // does.
                Account.markChanged(activity)
                Account.syncSoon(activity)
                say("Timing saved.")
            })
        }
        // The toggle is hidden while the contacts.list feature is switched off remotely.
        if (!Remote.featureOff(activity, "contacts.list")) {
            val linked = prefs().getBoolean("new_groups_linked", false)
            row(root, toggle("New groups follow contacts", linked) {
                prefs().edit().putBoolean("new_groups_linked", it).apply()
                // Only this toggle's label changes, so this page alone is redrawn.
                redraw()
            })
        }
        line(root, "Theme", ui.mute)
        // A missing or empty theme shows as System chosen.
        val theme = prefs().getString("theme", "") ?: ""
        choice(root, listOf("system" to "System", "day" to "Day", "night" to "Night"),
            theme.ifEmpty { "system" }) {
            prefs().edit().putString("theme", it).apply()
            Account.markChanged(activity)
            Account.syncSoon(activity)
            // Ui reads the theme when it is made, so the activity starts over with it.
            activity.recreate()
        }
    }

    // ── focus mode

    private fun focus(root: LinearLayout) {
        heading(root, "Focus mode")
        val s = FocusMode.settings(activity)
        // Each save writes the settings and redraws, so every label shows the stored state.
        fun save(n: FocusMode.Settings) { FocusMode.save(activity, n); redraw() }
        line(root, "Silences a number's first call in the window and beeps for its second; " +
            "a third call rings. Needs the default Phone app.", ui.mute)
        // Each control copies s, the settings read at build time, with one field changed.
        row(root, toggle("Focus mode", s.on) { save(s.copy(on = it)) })
        choice(root, listOf(
            FocusMode.WHEN_RUNS to "During runs",
            FocusMode.WHEN_ALWAYS to "Always",
            FocusMode.WHEN_HOURS to "Between hours",
        ), s.whenOn) { save(s.copy(whenOn = it)) }
        val window = number(root, "Window, minutes", s.window)
        // From and Until show only in the between-hours mode. Otherwise they stay null and the
        // saved hours are kept.
        val from = if (s.whenOn == FocusMode.WHEN_HOURS) clock(root, "From", s.from) else null
        val until = if (s.whenOn == FocusMode.WHEN_HOURS) clock(root, "Until", s.until) else null
        row(root, ui.button("Save times") {
            val w = window.text.toString().toIntOrNull()
            // minutes pads the text to five characters, so 9:30 becomes 09:30 and gives 570. Text
            // LocalTime cannot parse gives -1.
            val f = from?.let { minutes(it) } ?: s.from
            val u = until?.let { minutes(it) } ?: s.until
            // A -1 from either time field fails here together with a bad window.
            if (w == null || w < 1 || f < 0 || u < 0) {
                say("The window needs 1 minute or more, and times are like 09:00.")
                return@button
            }
            save(s.copy(window = w, from = f, until = u))
            say("Focus times saved.")
        })
        row(root, toggle("Silence unknown numbers", s.unknownSilent) { save(s.copy(unknownSilent = it)) })
        line(root, "${s.favourites.size} favourites always ring.", ui.mute)
    }

    private fun clock(root: LinearLayout, label: String, m: Int): EditText {
        // Minutes since midnight become HH:MM; for example 570 shows as 09:30.
        val (wrap, edit) = ui.field(label, String.format(Locale.US, "%02d:%02d", m / 60, m % 60), "09:00", 1)
        root.addView(wrap)
        return edit
    }

    /** Minutes since midnight for "HH:MM", or -1 when it isn't a time. */
    private fun minutes(edit: EditText): Int =
        runCatching { LocalTime.parse(edit.text.toString().trim().padStart(5, '0')) }
            .map { it.hour * 60 + it.minute }.getOrDefault(-1)

    // ── voice

    private fun voice(root: LinearLayout) {
        heading(root, "Voice")
        val s = Voice.settings(activity)
        fun save(n: Voice.Settings) { Voice.save(activity, n); redraw() }
        // Rounds to tenths before stepping, so float drift does not build up, and stays within 0.5
        // to 2.0. For example, 1.0 stepped down gives round(10) - 1 = 9, which is 0.9.
        fun tenths(v: Float, by: Int) = ((Math.round(v * 10) + by).coerceIn(5, 20)) / 10f
        row(root, toggle("Voice", s.on) { save(s.copy(on = it)) })
        step(root, "Speed ${Voice.speedLabel(s.speed)}",
            { save(s.copy(speed = tenths(s.speed, -1))) }, { save(s.copy(speed = tenths(s.speed, 1))) })
        step(root, "Pitch ${Voice.speedLabel(s.pitch)}",
            { save(s.copy(pitch = tenths(s.pitch, -1))) }, { save(s.copy(pitch = tenths(s.pitch, 1))) })
        // Volume moves in tens between 0 and 100, and the gap moves in 100 ms steps between 0 and
        // 3000.
        step(root, "Volume ${s.volume}%",
            { save(s.copy(volume = (s.volume - 10).coerceIn(0, 100))) },
            { save(s.copy(volume = (s.volume + 10).coerceIn(0, 100))) })
        step(root, "Gap ${s.gapMs} ms",
            { save(s.copy(gapMs = (s.gapMs - 100).coerceIn(0, 3000))) },
            { save(s.copy(gapMs = (s.gapMs + 100).coerceIn(0, 3000))) })
        choice(root, listOf(Voice.OUT_SPEAKER to "Speaker", Voice.OUT_EARPIECE to "Earpiece"), s.output) {
            save(s.copy(output = it))
        }
        row(root, toggle("Beep first", s.beep) { save(s.copy(beep = it)) })
        line(root, "After each call, say", ui.mute)
        choice(root, listOf(Voice.SAY_RESULT to "Result", Voice.SAY_NEXT to "Next", Voice.SAY_NAME to "Name"), s.say) {
            save(s.copy(say = it))
        }
        row(root, toggle("Say the start", s.sayStart) { save(s.copy(sayStart = it)) })
        row(root, toggle("Say halfway", s.sayHalfway) { save(s.copy(sayHalfway = it)) })
        row(root, toggle("Say the summary", s.saySummary) { save(s.copy(saySummary = it)) })
        row(root,
            ui.button("Test") {
                // The engine is made and started on the first Test only. Its messages are posted
                // to the main thread and shown as toasts.
                val v = voice ?: Voice(activity) { msg -> main.post { say(msg) } }.also { it.start(); voice = it }
                v.test("This is how the runs will sound.")
            },
            ui.button("Reset") { Voice.reset(activity); redraw() },
        )
    }

    // ── run profiles

    private fun profiles(root: LinearLayout) {
        heading(root, "Run profiles")
        // With no plan floors known, the plan line is left out for every profile.
        val plans = RunProfiles.planFloors(activity)
        val all = RunProfiles.all(activity)
        if (all.isEmpty()) line(root, "No run profiles yet.", ui.mute)
        for (p in all) {
            // line returns the view it added, so the name can be set in bold afterwards.
            line(root, p.name + if (p.mine) " (yours)" else "").typeface = ui.proseBold
            if (p.purpose.isNotEmpty()) line(root, p.purpose, ui.mute)
            line(root, "Ring ${p.ringSeconds} s · pause ${p.pauseSeconds} s · ${p.order}" +
                (if (p.retry > 0) " · retry ${p.retry}" else "") +
                (if (p.timeLimitMinutes > 0) " · ${p.timeLimitMinutes} min limit" else ""), ui.mute)
            if (plans.isNotEmpty()) {
                // A null needed plan means no plan's floor allows this profile's timing.
                line(root, RunProfiles.neededPlan(p, plans)?.let { "Needs the $it plan" }
                    ?: "Faster than any plan allows", ui.mute)
            }
            // Only the user's own profile whose id is in editing shows its fields. continue skips
            // its buttons.
            if (p.mine && editing == p.id) { edit(root, p); continue }
            // Every profile can be copied; the copy is saved as one of the user's own.
            val copy = ui.button("Copy") {
                RunProfiles.saveMine(activity, RunProfiles.copyOf(p))
                redraw()
            }
            // Profiles that are not the user's get only Copy.
            if (!p.mine) { row(root, copy); continue }
            row(root,
                copy,
                ui.button("Edit") { editing = p.id; redraw() },
                ui.button("Delete") { RunProfiles.deleteMine(activity, p.id); redraw() },
            )
        }
    }

    private fun edit(root: LinearLayout, p: RunProfiles.Profile) {
        val (nameWrap, name) = ui.field("Name", p.name, "Profile name", 1)
        root.addView(nameWrap)
        val ring = number(root, "Ring seconds", p.ringSeconds)
        val pause = number(root, "Pause seconds", p.pauseSeconds)
        // The chosen order is kept in this local value by the button callbacks. A full redraw
        // before Save loses it.
        var order = p.order
        line(root, "Order", ui.mute)
        val orders = listOf(Groups.ORDER_LISTED to "Listed", Groups.ORDER_ALPHA to "A to Z", Groups.ORDER_RANDOM to "Random")
        // lateinit because each row's callback must find and replace the row it is in.
        lateinit var pick: LinearLayout
        // Picking an order only re-marks the buttons, so typed fields keep their text.
        fun orderRow(): LinearLayout = choice(null, orders, order) {
            order = it
            // The new row goes in at the old one's index, so it stays between the pause and retry
            // fields.
            val at = root.indexOfChild(pick)
            root.removeView(pick)
            pick = orderRow()
            root.addView(pick, at)
        }
        pick = orderRow()
        root.addView(pick)
        val retry = number(root, "Retries (0 to 2)", p.retry)
        val limit = number(root, "Time limit, minutes (0 for none)", p.timeLimitMinutes)
        row(root,
            ui.button("Save", primary = true) {
                val r = ring.text.toString().toIntOrNull()
                val pa = pause.text.toString().toIntOrNull()
                val re = retry.text.toString().toIntOrNull()
                val l = limit.text.toString().toIntOrNull()
                // Every field must parse. Ring needs at least 1, pause and limit at least 0, and
                // retries must be 0, 1 or 2.
                if (name.text.isBlank() || r == null || r < 1 || pa == null || pa < 0 ||
                    re == null || re !in 0..2 || l == null || l < 0) {
                    say("Give a name, ring of 1 s or more, pause of 0 or more, 0 to 2 retries and a limit of 0 or more.")
                    return@button
                }
                // copy keeps the profile's id and fields not edited here. The name is trimmed.
                RunProfiles.saveMine(activity, p.copy(name = name.text.toString().trim(), ringSeconds = r,
                    pauseSeconds = pa, order = order, retry = re, timeLimitMinutes = l))
                // Clearing editing closes the fields on the redraw that follows.
                editing = null
                redraw()
            },
            ui.button("Cancel") { editing = null; redraw() },
        )
    }

    // ── usage and history

    private fun usage(root: LinearLayout) {
        heading(root, "Usage reports")
        line(root, "One event per run: counts, trigger, channel and outcome.", ui.mute)
        // Only the label changes, so this page alone is redrawn.
        row(root, toggle("Usage reports", Usage.isOn(activity)) { Usage.setOn(activity, it); redraw() })
    }

    private fun history(root: LinearLayout) {
        heading(root, "History")
        val runs = RunStatus.history(activity)
        if (runs.isEmpty()) line(root, "No runs yet.", ui.mute)
        for (r in runs) {
            // Counts the calls whose status RunStatus.reached accepts; for example, 3 of 5.
            val reached = r.calls.count { RunStatus.reached(it.status) }
            // A run with no group name shows its trigger instead.
            line(root, "${stamp(r.start)} · ${r.group.ifEmpty { r.trigger }}")
            line(root, "${r.result} · reached $reached of ${r.calls.size} · ${r.trigger}",
                if (r.isFailure) ui.bad else ui.mute)
        }
        row(root,
            ui.button("Clear runs") { RunStatus.clear(activity); changed() },
            ui.button("Clear call history") { CallHistory.clear(activity); say("Call history cleared."); changed() },
        )
    }

    // ── pieces

    private fun heading(root: LinearLayout, text: String) {
        root.addView(ui.label(text, ui.accent).apply {
            // Extra space above sets each heading apart from the section before it.
            setPadding(0, ui.dp(Tokens.SPACE_XL), 0, ui.dp(Tokens.SPACE_XS))
        })
    }

    /**
     * Adds the text view to root and returns it, so callers can still style it.
     */
    private fun line(root: LinearLayout, text: String, color: Int = ui.ink) =
        ui.text(text, Tokens.SIZE_BODY, ui.prose, color).apply {
            setPadding(0, ui.dp(Tokens.SPACE_XS), 0, ui.dp(Tokens.SPACE_XS))
            root.addView(this)
        }

    /** Views side by side, sharing the width. */
    private fun row(root: LinearLayout?, vararg views: View): LinearLayout {
        val row = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            // Baseline alignment is off, so buttons and plain text line up by their tops.
            isBaselineAligned = false
            setPadding(0, ui.dp(Tokens.SPACE_XS), 0, ui.dp(Tokens.SPACE_XS))
        }
        // Zero width with weight 1 shares the width evenly. Every view but the first gets a gap
        // before it.
        views.forEachIndexed { i, v ->
            row.addView(v, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                .apply { if (i > 0) marginStart = ui.dp(Tokens.SPACE_SM) })
        }
        // With a null root the row is only returned, as the edit order row needs.
        root?.addView(row)
        return row
    }

    /** One button per value, the chosen one primary. */
    private fun choice(root: LinearLayout?, options: List<Pair<String, String>>, current: String,
                       pick: (String) -> Unit): LinearLayout =
        row(root, *options.map { (value, label) -> ui.button(label, value == current) { pick(value) } }.toTypedArray())

    /** A button that says the setting's state and flips it. */
    private fun toggle(label: String, on: Boolean, flip: (Boolean) -> Unit) =
        ui.button("$label: ${if (on) "on" else "off"}", on) { flip(!on) }

    /** A value with a button each side to lower or raise it. */
    private fun step(root: LinearLayout, label: String, down: () -> Unit, up: () -> Unit) {
        // The label sits centred between the two buttons, each taking a third of the width.
        row(root, ui.button("−") { down() }, ui.text(label, Tokens.SIZE_BODY, ui.data).apply {
            gravity = Gravity.CENTER
        }, ui.button("+") { up() })
    }

    private fun number(root: LinearLayout, label: String, value: Int): EditText {
        val (wrap, edit) = ui.field(label, value.toString(), "", 1)
        // A numeric input type brings up the number keyboard, and the value is still parsed with
        // toIntOrNull on save.
        edit.inputType = InputType.TYPE_CLASS_NUMBER
        root.addView(wrap)
        return edit
    }

    /**
     * Shows the day name, day, month and 24-hour time in the device's locale. A new formatter is
     * made on each call.
     */
    private fun stamp(t: Long) = SimpleDateFormat("EEE d MMM, HH:mm", Locale.getDefault()).format(Date(t))

    /**
     * Every message from this page is shown as a long toast.
     */
    private fun say(text: String) = Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
}
