/*
 * Models one automatic schedule as an immutable value and round-trips it through JSON for storage.
 * The mode string and the ringOnly flag together decide the effective kind (roll call, ring only,
 * SMS or Rota), which drives the label, the title and the SMS check. toJson writes every field
 * plus a format number, and fromJson reads it back while carrying older records forward. The
 * companion's timing helpers combine a schedule's own ring and pause values with the plan and the
 * general settings, all read through a Context.
 */
package group.betterliving.nodemores

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * One automatic schedule: togglable on/off, a time of day and a repeat rule,
 * a mode, and everything its mode needs configured inline.
 *
 * Modes:
 *  - MODE_ROLL_CALL: a roll call of the group; with [ringOnly] set it is a
 *    "Ring only" schedule instead.
 *  - MODE_SMS: texts the message instead of calling.
 *  - MODE_ROTA: follows a weekly plan of meetings and reminds by call or SMS.
 *
 * The retired stored mode "ring" is read back as a ring-only roll call.
 */
data class Schedule(
    val id: Int,
    /** Whether it is active. */
    val on: Boolean = true,
    val hour: Int = 9,
    val minute: Int = 0,
    /** The recurrence rule. */
    val repeat: Repeat = Repeat(),
    /** The base mode this schedule runs; [ringOnly] refines a roll-call schedule. */
    val mode: String = MODE_ROLL_CALL,
    /** How a Rota reminds people - "call" or "sms". */
    val remindBy: String = "call",
    /** Who to call in which order (roll-call schedules). */
    val order: String = "listed",
    /** Which line to dial from on a dual-SIM phone (roll-call schedules). */
    val sim: String = "ask",
    /** Seconds to let each number ring; 0 uses the general setting. */
    val ringSeconds: Int = 0,
    /** Seconds to wait between calls; negative uses the limits. */
    val pauseSeconds: Int = -1,
    val skipAfter: Int = 10,
    /** Read the message aloud - roll-call schedules. */
    val voice: Boolean = true,
    /** Volume buttons end the run - roll-call schedules only. */
    val volumeHangUp: Boolean = false,
    /** Also text whoever was not reached - roll-call schedules only. */
    val smsNotReached: Boolean = false,
    /** The text for the schedule; {first_name}, {group} and {time} are placeholders. */
    val message: String = "Dear {first_name}, {group} starts at {time}. Would you like to join? See you there!",
    /** The week-long plan of meetings - Rota-mode schedules only. */
    val rota: List<Groups.RotaDay> = emptyList(),
    /** How many minutes before each meeting its reminder should be sent - Rota-mode schedules only. */
    val remindBefore: Int = 5,
    /** Skip the very next reminder - Rota-mode schedules only. */
    val skipNext: Boolean = false,
    /** Reminders already sent - Rota-mode schedules only. */
    val runs: Int = 0,
    /**
     * Only meaningful while [mode] == MODE_ROLL_CALL ("Ring only" vs "Roll call").
     */
    val ringOnly: Boolean = false,
    val resumeAfter: Int = 10,
    /**
     * Who a repeating roll call contacts at each send time, e.g. "all" or
     * "notreached".
     */
    val who: String = "notreached",
    val since: String = "",
    /**
     * The recorded voice message profile for this schedule; blank means none.
     */
    val profile: String = "",
) {
    /**
     * Zero-pads both parts, so hour 9 and minute 5 give "09:05".
     */
    val time: String get() = String.format("%02d:%02d", hour, minute)

    /** The tag shown next to the title. */
    val label: String get() = if (isRingOnly()) "Ring only" else modeLabel(mode)

    /**
     * Whether this schedule sends only SMS - the base SMS mode, or a Rota
     * whose reminders are by text rather than call.
     */
    fun isSms(): Boolean = mode == MODE_SMS || (mode == MODE_ROTA && remindBy == "sms")

    /** Whether this is a roll-call schedule that is not ring-only. */
    fun isRollCall(): Boolean = mode == MODE_ROLL_CALL && !ringOnly

    /** Whether this is a ring-only roll-call schedule. */
    fun isRingOnly(): Boolean = mode == MODE_ROLL_CALL && ringOnly

    /** The title line shown on the timetable. */
    fun title(): String {
        // A Rota describes its weekly plan instead of a time: one entry gives "1 meeting a week",
        // three give "3 meetings a week". Every other mode shows the repeat summary followed by
        // the time.
        val detail = if (mode == MODE_ROTA)
            if (rota.isEmpty()) "no meetings yet"
            else "${rota.size} meeting${if (rota.size == 1) "" else "s"} a week"
        else "${repeat.summary()} $time"
        // The label and the detail are joined with a middle dot, for example "Ring only · "
        // followed by the repeat summary and "09:00".
        return "$label · $detail"
    }

    /**
     * Writes "v" as FORMAT so that fromJson can tell current records from older ones. The rota
     * entries are serialised one by one into a JSON array.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("on", on)
        .put("hour", hour).put("minute", minute).put("repeat", repeat.toJson())
        .put("mode", mode).put("remindBy", remindBy).put("order", order).put("sim", sim)
        .put("ringSeconds", ringSeconds).put("pauseSeconds", pauseSeconds)
        .put("skipAfter", skipAfter)
        .put("voice", voice).put("volumeHangUp", volumeHangUp).put("smsNotReached", smsNotReached)
        .put("message", message)
        .put("rota", JSONArray().also { arr -> rota.forEach { arr.put(it.toJson()) } })
        .put("remindBefore", remindBefore).put("skipNext", skipNext).put("runs", runs)
        .put("ringOnly", ringOnly)
        .put("resumeAfter", resumeAfter)
        .put("who", who).put("since", since).put("profile", profile)
        .put("v", FORMAT)

    companion object {
        const val MAX_PER_GROUP = 40

        // Any string it does not recognise falls through to "Ring only", and that includes the
        // retired "ring". label calls this only when the schedule is not ring-only.
        fun modeLabel(mode: String): String = when (mode) {
            "rota" -> "Rota"
            "sms" -> "SMS"
            "rollcall" -> "Roll call"
            else -> "Ring only"
        }

        /** Migrates the retired "ring" mode to a roll-call schedule. */
        fun modeOf(stored: String): String = if (stored == "ring") MODE_ROLL_CALL else stored

        /**
         * Parses one saved schedule - and carries older formats forward.
         */
        fun fromJson(o: JSONObject): Schedule {
            // A missing mode defaults to "ring", so it is read as a roll call. The next line then
            // makes that roll call ring-only.
            val mode = modeOf(o.optString("mode", "ring"))
            // An explicit ringOnly value wins. Without one, the flag is true exactly when the
            // stored mode was "ring" or absent: {"mode":"ring"} becomes mode rollcall with
            // ringOnly true, labelled "Ring only".
            val ringOnly = o.optBoolean("ringOnly", o.optString("mode", "ring") == "ring")
            var order = o.optString("order", "listed")
            // A record without "v" counts as format 1 and so is older. This flag drives the voice
            // and who defaults below.
            val older = o.optInt("v", 1) < FORMAT
            // Retired orders fall back to the listed order
            val legacyOrder = order == "least" || order == "notreached"
            // The retired orders "least" and "notreached" become "listed". legacyOrder is kept so
            // that an older record can carry that intent into who.
            if (legacyOrder)
                order = "listed"
            // For older records, voice is forced on for non-ring-only roll calls. who becomes
            // "notreached" if the order was retired and "all" otherwise; for example, v 1 with
            // order "least" gives order "listed" and who "notreached". Current records read who
            // directly, defaulting to "all".
            return Schedule(
                id = o.optInt("id", 1), on = o.optBoolean("on", true),
                hour = o.optInt("hour", 9), minute = o.optInt("minute", 0),
                repeat = Repeat.fromJson(o.optJSONObject("repeat")),
                mode = mode,
                remindBy = o.optString("remindBy", "call"),
                order = order,
                sim = o.optString("sim", "ask"),
                ringSeconds = o.optInt("ringSeconds", 0),
                pauseSeconds = o.optInt("pauseSeconds", -1),
                skipAfter = o.optInt("skipAfter", 10),
                voice = o.optBoolean("voice")
                    || (older && mode == MODE_ROLL_CALL && !ringOnly),
                volumeHangUp = o.optBoolean("volumeHangUp"),
                smsNotReached = o.optBoolean("smsNotReached"),
                message = o.optString("message",
                    "Dear {first_name}, {group} starts at {time}. Would you like to join? See you there!"),
                rota = Groups.rotaOf(o.optJSONArray("rota")),
                remindBefore = o.optInt("remindBefore", 5),
                skipNext = o.optBoolean("skipNext", false),
                runs = o.optInt("runs", 0),
                ringOnly = ringOnly,
                resumeAfter = o.optInt("resumeAfter", 10),
                who = if (older) if (legacyOrder) "notreached" else "all"
                    else o.optString("who", "all"),
                since = o.optString("since", ""),
                profile = o.optString("profile", ""),
            )
        }

        const val MODE_ROLL_CALL = "rollcall"

        const val MODE_RING = "ring" // the retired stored mode, migrated by modeOf()

        const val MODE_SMS = "sms"

        const val MODE_ROTA = "rota"

        // The format number written into each record. Any record with a lower "v" is treated as
        // older by fromJson.
        const val FORMAT = 2

        /**
         * How many seconds each number rings for this schedule - the
         * schedule's own value only when timing is custom or the plan sets
         * none, otherwise the general setting.
         */
        fun ringSeconds(c: Context, s: Schedule?): Int {
            // The plan's value is used here only as a check for whether the plan sets a ring time;
            // it is never returned.
            val plan = Remote.planRingSeconds(c)
            // The schedule's own value applies only when timing is custom or the plan sets none,
            // and only if it is positive. A value of 0 or a null schedule falls through to the
            // general setting.
            if (Remote.timingCustom(c) || plan == null) {
                if (s != null && s.ringSeconds > 0) return s.ringSeconds
            }
            return CallSequenceService.ringSeconds(c)
        }

        /**
         * Seconds to wait between calls - with custom timing the schedule's
         * value, never below the plan's pause; otherwise the limits' gap.
         */
        fun pauseSeconds(c: Context, s: Schedule?): Int {
            // A missing plan pause counts as 0, so it places no floor on the schedule's value.
            val plan = Remote.planPauseSeconds(c) ?: 0
            // With custom timing and a non-negative schedule value, the result is the larger of
            // the two: schedule 3 with plan 10 gives 10. A negative value or a null schedule uses
            // the gap from Limits.
            return if (Remote.timingCustom(c) && s != null && s.pauseSeconds >= 0) {
                maxOf(s.pauseSeconds, plan)
            } else {
                Limits.gapSeconds(c)
            }
        }
    }
}
