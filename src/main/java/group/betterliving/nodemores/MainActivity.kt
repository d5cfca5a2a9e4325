package group.betterliving.nodemores

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.TelecomManager
import android.text.InputType
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * The launcher: the three pages of [Polaris.Shell], the run line and banners above them, and the
 * keypad that also answers the dial intents a default Phone app must handle.
 */
class MainActivity : ComponentActivity() {
    lateinit var ui: Ui
        private set
    /** Per-page rebuild ticks, in [Polaris.TABS] order. */
    private val revisions = mutableStateListOf(0, 0, 0)
    private var page = 0
    private var pageRequest by mutableIntStateOf(0)
    /** Bumped by [ticker] so the run line follows the run. */
    private var tick by mutableIntStateOf(0)
    private lateinit var groups: GroupsPage
    private lateinit var more: MorePage
    private lateinit var phone: PhonePage
    private val main = Handler(Looper.getMainLooper())
    private var unlisten: () -> Unit = {}
    private var resumed = false

    /** Whether [ticker] last saw a run going on. */
    private var running = false

    /**
     * Looks once a second while this screen is in front: ticks while a run goes on, and rebuilds
     * the pages when one starts (the service marks it a moment after Run now) or ends.
     */
    private val ticker = object : Runnable {
        override fun run() {
            val now = RunStatus.isRunning(this@MainActivity)
            if (now != running) { running = now; return rebuild(0, 1, 2) }
            if (now) tick++
            main.postDelayed(this, 1000)
        }
    }

    /** What to do once the permission asked for last is granted. */
    private var granted: () -> Unit = {}
    private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) granted()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Ui(this)
        // The Phone page's people come from the groups' members too.
        groups = GroupsPage(this) { rebuild(1); PhoneIndex.refresh(this) }
        more = MorePage(this) { rebuild(0, 1, 2) }
        phone = PhonePage(this)
        setContent {
            // pageRequest follows the settled page (onPage), so showPage to the page the user
            // swiped away from still moves the pager. tick is read here, so every tick
            // recomposes the run line.
            val line = tick.let { runLine() }
            Polaris.Shell(Polaris.Model(
                ui, revisions.toList(), page, pageRequest, banners(),
                phone::build, groups::build, more::build,
                onPage = { page = it; pageRequest = it }, onKeypad = { keypad("") },
                runLine = { line },
                onReturn = { startActivity(Intent(this, CallActivity::class.java)) },
                action = groups.action(),
            ))
        }
        start()
        // A recreated activity has answered its intent already.
        if (savedInstanceState == null) answer(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        answer(intent)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // Anything may have changed while away: a run ended, a call came in, a schedule fired.
        rebuild(0, 1, 2)
    }

    override fun onPause() {
        super.onPause()
        resumed = false
        main.removeCallbacks(ticker)
    }

    override fun onDestroy() {
        unlisten()
        super.onDestroy()
    }

    /** Rebuilds the given pages (0 Phone, 1 Groups, 2 More) on the next frame. */
    fun rebuild(vararg pages: Int) {
        pages.forEach { revisions[it]++ }
        // A rebuild may follow a run that just started.
        main.removeCallbacks(ticker)
        if (resumed) ticker.run()
    }

    /** Moves the pager to this page. */
    fun showPage(p: Int) { pageRequest = p }

    /** The app's start: what the services and the pages need set going once. */
    private fun start() {
        Notices.channels(this)
        ScheduleReceiver.rearmAll(this)
        unlisten = PhoneIndex.listen { rebuild(0) }
        val app = applicationContext
        Thread {
            // Offline is fine: the last config (or the free plan) stays in force.
            runCatching { Remote.refresh(app) }
            main.post { rebuild(0, 1, 2) }
        }.start()
        if (Account.signedIn(this)) Thread {
            if (runCatching { Account.sync(app) }.getOrDefault(false)) {
                // The people list is built from the groups too.
                PhoneIndex.refresh(app, 0L)
                main.post { rebuild(0, 1, 2) }
            }
        }.start()
    }

    /** One line while a run goes on: its group and how far it got. */
    private fun runLine(): String? {
        if (!RunStatus.isRunning(this)) return null
        return listOf(CallSequenceService.currentGroupName, CallSequenceService.currentContact.third)
            .filter { it.isNotBlank() }.ifEmpty { listOf("Running") }.joinToString(" · ")
    }

    /** What needs you (as errors), then what is next, each as one line. */
    private fun banners(): List<Pair<String, Boolean>> {
        fun line(l: Home.Line) = "${l.title} · ${l.detail}"
        val out = mutableListOf<Pair<String, Boolean>>()
        if (Home.showsNeedsYou(this)) Home.needsYou(this).forEach { out += line(it) to true }
        if (Home.showsNextUp(this)) Home.nextUp(this).forEach { out += line(it) to false }
        return out
    }

    /** Opens the keypad for an ACTION_DIAL or a tel: link. */
    private fun answer(intent: Intent?) {
        if (intent?.action == Intent.ACTION_DIAL || intent?.action == Intent.ACTION_VIEW)
            keypad(intent.data?.schemeSpecificPart.orEmpty())
    }

    /** Runs [then] now if [p] is held, else says [why] and asks for it, running [then] once granted. */
    fun withPermission(p: String, why: String, then: () -> Unit) {
        if (checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED) return then()
        Toast.makeText(this, why, Toast.LENGTH_LONG).show()
        granted = then
        permission.launch(p)
    }

    /** Places a call to [number] through the phone's own calling. */
    fun call(number: String) {
        if (number.isBlank()) {
            Toast.makeText(this, "Type a number first.", Toast.LENGTH_SHORT).show()
            return
        }
        withPermission(Manifest.permission.CALL_PHONE, "Calling needs the phone permission.") {
            (getSystemService(TELECOM_SERVICE) as TelecomManager)
                .placeCall(Uri.fromParts("tel", number.trim(), null), Bundle())
        }
    }

    /** A number field and Call. */
    private fun keypad(number: String) {
        val dialog = Dialog(this, android.R.style.Theme_DeviceDefault_NoActionBar)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ui.bg)
            setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(16))
        }
        root.addView(ui.label("Keypad", ui.accent))
        val (wrap, field) = ui.field("Number", number, "Phone number", 1)
        field.inputType = InputType.TYPE_CLASS_PHONE
        root.addView(wrap)
        val buttons = LinearLayout(this).apply {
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
            ui.button("Call", true) {
                val typed = field.text.toString()
                if (typed.isNotBlank()) dialog.dismiss()
                call(typed)
            },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f),
        )
        root.addView(buttons)
        dialog.setContentView(root)
        dialog.window?.setBackgroundDrawable(ColorDrawable(ui.bg))
        dialog.show()
    }
}
