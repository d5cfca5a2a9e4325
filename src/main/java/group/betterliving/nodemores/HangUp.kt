package group.betterliving.nodemores

/**
 * Why the person on the call screen hung up a run's call. A reason rides on the call's run
 * status and history outcome, joined by " · ", and some stand for a [Review] tag.
 */
object HangUp {
    const val VOICEMAIL = "Voicemail"
    const val OUT_OF_SERVICE = "Out of service"
    const val WANTS_OFF = "Wants off list"

    /** The reasons the call screen offers, one button each, in this order. */
    val REASONS: List<String> = listOf(VOICEMAIL, OUT_OF_SERVICE, WANTS_OFF)

    /** A machine answered, not the person: such a call did not reach them. */
    private val NOT_REACHED = setOf(VOICEMAIL, OUT_OF_SERVICE)

    private const val SEP = " · "

    /** The [Review] tag a reason stands for, or null. */
    fun reviewTag(reason: String): String? = when (reason) {
        VOICEMAIL -> Review.NEVER_ANSWERS
        OUT_OF_SERVICE -> Review.OUT_OF_SERVICE
        WANTS_OFF -> Review.WANTS_OFF
        else -> null
    }

    /**
     * The status with this reason added. A machine's reason goes first, so the status no longer
     * starts with "Answered" and the run's own checks count the call as not reached.
     */
    fun withReason(status: String, reason: String): String =
        if (reason in NOT_REACHED) reason + SEP + status else status + SEP + reason

    /** The reason a status carries, or null. */
    fun reasonOf(status: String): String? =
        REASONS.firstOrNull { status.endsWith(SEP + it) || status.startsWith(it + SEP) }

    /** The status without its reason. */
    fun withoutReason(status: String): String =
        reasonOf(status)?.let { status.removeSuffix(SEP + it).removePrefix(it + SEP) } ?: status

    /** An answered call reached the person unless its reason says a machine took it. */
    fun reached(call: CallHistory.Call): Boolean =
        call.answered && reasonOf(call.outcome) !in NOT_REACHED
}
