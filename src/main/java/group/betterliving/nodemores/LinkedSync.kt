package group.betterliving.nodemores

import android.content.Context

// SKELETON: signatures only, to be written for real by [Parts].
object LinkedSync {
    fun phoneIfDue(c: Context) {}
}
