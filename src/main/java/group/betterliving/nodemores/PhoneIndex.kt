/*
 * Keeps one process-wide, read-only index that joins the device's people list with its call
 * history under a shared number key, so screens can look up a person or their calls without
 * querying the providers themselves. Callers read the current index through now(), which starts
 * content observers and a first build on its first use. Each change the observers report goes
 * through refresh(), so a burst of edits leads to a single build on a background thread. That
 * build swaps in a new Snapshot and then tells listeners on the main thread.
 */
package group.betterliving.nodemores

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import android.provider.ContactsContract
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * A shared index of people, built from the device's contacts (Contacts) and call log
 * (CallLog) and matched on a common key.
 *
 * [now] returns the cached snapshot instantly (starting the build the first time); a
 * `ContentObserver` on contacts and call log rebuilds it as the device data changes, and
 * [listen] notifies subscribers. An empty phone yields an empty list.
 */
object PhoneIndex {

    /**
     * One immutable view of the phone dataset. Lookups are pre-built maps so
     * per-number lookups are O(1), not O(people).
     *
     * The map keys are produced by [CallHistory.key].
     */
    class Snapshot(
        val ready: Boolean,
        val people: List<Phonebook.Person>,
        private val byKey: Map<String, Phonebook.Person>,
        val calls: List<CallHistory.Call>,
        private val callsByKey: Map<String, List<CallHistory.Call>>,
    ) {
        /** The Person this number resolves to by its key, or null when the key is empty or unknown. */
        fun person(number: String): Phonebook.Person? {
            // Numbers whose key is empty never match, even though build() also skips empty keys
            // when it fills byKey.
            val k = CallHistory.key(number)
            if (k.isNotEmpty()) byKey[k]?.let { return it }

            return null }

        /** Every call to/from the same number key. */
        fun callsOf(number: String): List<CallHistory.Call> = callsByKey[CallHistory.key(number)].orEmpty()

        }


    /**
     * Builds run on a single background thread, off the UI thread.
     */
    private val exec: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    /**
     * Observer callbacks and listener notifications both run on the main looper through this
     * handler.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Debounce: a ContentObserver can fire many times in a row when contacts
     *  or call log are imported; coalesce to one rebuild per 400 ms. */
    private const val DEBOUNCE_MS = 400L

    private var pending: ScheduledFuture<*>? = null

    /**
     * Acts as an identity sentinel: now() compares against it with === to tell that no build has
     * finished yet.
     */
    private val EMPTY = Snapshot(
        ready = false,
        people = emptyList(),
        byKey = emptyMap(),
        calls = emptyList(),
        callsByKey = emptyMap(),
    )

    @Volatile private var snapshot: Snapshot = EMPTY

    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    /**
     * Stays false when registration throws SecurityException, so a later start() call tries to
     * register again.
     */
    private var contactsWatched = false

    private var callLogWatched = false

    /** The current shared snapshot. First call kicks off the build on the
     *  single-thread executor; subsequent calls return the cached snapshot
     *  immediately. Callers re-render via [listen] when [Snapshot.ready] flips. */
    fun now(c: Context): Snapshot {
        // Until the first build lands, every call reaches start(). That is harmless because a
        // non-null pending stops a second first-load from being queued.
        if (snapshot === EMPTY) start(c)
        return snapshot
    }

    /** Begin watching contacts + call log and queue first load. Idempotent. */
    @Synchronized fun start(c: Context) {
        val app = c.applicationContext
        if (!contactsWatched) {
            contactsWatched = watch(app, ContactsContract.Contacts.CONTENT_URI)
            }

        if (!callLogWatched) {
            callLogWatched = watch(app, CallLog.Calls.CONTENT_URI)
            }

        // The first load runs with no delay. Later loads come from observer callbacks, which use
        // the default debounce.
        if (pending == null) refresh(app, 0L)
        }

    /** Schedule a rebuild after [delayMs]. Cancels any scheduled rebuild
     *  so only one build is queued. */
    @Synchronized fun refresh(c: Context, delayMs: Long = DEBOUNCE_MS) {
        val app = c.applicationContext
        // cancel(false) does not interrupt a build that is already running. That build finishes,
        // and the newly scheduled one follows it.
        pending?.cancel(false)
        pending = exec.schedule({ build(app) }, delayMs, TimeUnit.MILLISECONDS)
        }

    /** Subscribe to snapshot updates, notified on the main thread. Returns an
     *  unsubscribe lambda so the caller can drop the listener. */
    fun listen(onChange: () -> Unit): () -> Unit {
        listeners.add(onChange)
        // Removal matches the same lambda instance that was added, so calling this more than once
        // is harmless.
        return { listeners.remove(onChange) }
        }

    private fun watch(c: Context, uri: Uri): Boolean {
        return try {
            c.contentResolver.registerContentObserver(uri, true, object : ContentObserver(main) {
                // Every change notice restarts the 400 ms timer. For example, five changes 100 ms
                // apart produce one build, about 400 ms after the last change.
                override fun onChange(selfChange: Boolean) = refresh(c)
                })
            true
            } catch (e: SecurityException) {
            false
            }
        }

    private fun build(c: Context) {
        val people = Phonebook.build(c)
        val calls = CallHistory.all(c)
        val byKey = HashMap<String, Phonebook.Person>(people.size * 2)
        for (info in people) {
            val k = CallHistory.key(info.contact.number)
            // When two people share a key, putIfAbsent keeps the first one in the list.
            if (k.isNotEmpty()) byKey.putIfAbsent(k, info)
            }

        val callsByKey = LinkedHashMap<String, MutableList<CallHistory.Call>>()
        // Calls keep their list order within each bucket. Calls whose key is empty all share the
        // bucket stored under the empty key.
        for (call in calls) callsByKey.getOrPut(CallHistory.key(call.number)) { ArrayList() }.add(call)
        // The maps are fully filled before this one reference write and are never changed
        // afterward, so readers never see a half-built index.
        snapshot = Snapshot(
            ready = true,
            people = people,
            byKey = byKey,
            calls = calls,
            callsByKey = callsByKey,
        )

        // Notify subscribers on the main thread.
        main.post { listeners.forEach { it() } }
        }
    }
