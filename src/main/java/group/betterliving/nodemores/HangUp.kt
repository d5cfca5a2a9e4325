package group.betterliving.nodemores

// SKELETON: signatures only, to be written for real by [Parts].
object HangUp {
    /** The reasons the call screen offers, one button each, in this order. */
    val REASONS: List<String> = emptyList()
    fun reviewTag(reason: String): String? = null
    fun reasonOf(status: String): String? = null
    fun withoutReason(status: String): String = status
    fun reached(call: CallHistory.Call): Boolean = call.answered
}
