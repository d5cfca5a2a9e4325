package group.betterliving.nodemores

import android.content.Context
import android.telecom.PhoneAccountHandle

// SKELETON: signatures only, to be written for real by [Parts].
object SimInfo {
    fun describe(c: Context, handle: PhoneAccountHandle?): Pair<String, String> = "" to ""
}
