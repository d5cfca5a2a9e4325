package group.betterliving.nodemores

import android.content.Context

/**
 * Plan limits, read from [Remote].
 */
object Limits {

    /** Group cap. */
    fun maxGroups(c: Context): Int = Remote.maxGroups(c)

    /** Member cap for a group. */
    fun maxMembers(c: Context): Int = Remote.maxMembers(c)

    /**
     * The pause between calls, in seconds. The owner's own setting only counts
     * when the plan allows custom timing, and never falls below the plan's pause.
     */
    fun gapSeconds(c: Context): Int {
        // With no plan pause, the gap is 0.
        val plan = Remote.planPauseSeconds(c) ?: 0
        val owner = c.getSharedPreferences("roomphones", Context.MODE_PRIVATE).getInt("pause_seconds", -1)
        // -1 marks no owner setting. For example, an owner setting of 5 with a plan pause of 10
        // gives 10.
        return if (Remote.timingCustom(c) && owner >= 0) maxOf(owner, plan) else plan
    }
}
