package group.betterliving.nodemores

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.telecom.CallScreeningService
import java.time.LocalTime

/**
 * Focus mode as a CallScreeningService. While Focus is active, an incoming call gets
 * its level from [FocusMode.level]: calls that should ring are let through unchanged;
 * otherwise the call is let through silenced, a short beep is played from this phone
 * for a BEEP level, and a notice tells who called and how often.
 */
class FocusScreeningService : CallScreeningService() {

    override fun onScreenCall(details: Call.Details) {
        // An empty response neither blocks nor silences the call, so it rings normally.
        val ringAsUsual = CallResponse.Builder().build() // immediate, default ringing
        // Only incoming calls are screened; the call direction is known from Android Q.
        val directionKnown = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        val incoming = !directionKnown || details.callDirection == Call.Details.DIRECTION_INCOMING
        // An empty string is used when the call has no handle.
        val number = details.handle?.schemeSpecificPart ?: ""
        val s = FocusMode.settings(this)
        if (incoming && directionKnown) {
          if (FocusMode.active(s, RunStatus.isRunning(this), LocalTime.now())) {
            val now = System.currentTimeMillis()
            // This is read before remember, so it excludes this call, which is what level expects.
            val earlier = FocusMode.earlier(this, number)
            val known = Phonebook.find(this, number) != null
            val level = FocusMode.level(s, number, known, earlier, now)
            FocusMode.remember(this, number, now, level)
            FocusMode.noteLevel(number, level)
            // Every path must call respondToCall, including this early return.
            if (level == FocusMode.RING) { respondToCall(details, ringAsUsual); return }
            // Let the call through without ringing; a BEEP level plays its tone below.
            respondToCall(details, CallResponse.Builder().setSilenceCall(true).build())
            val who = Phonebook.nameFor(this, number)
            // The count includes this call, so one earlier attempt in the window reads "2nd".
            val nth = earlier.count { it > now - s.window * 60_000L } + 1
            val ord = FocusMode.ordinal(nth)
            // The beep plays only after the silenced response has been sent.
            if (level == FocusMode.BEEP) beep()
            val detail = when (level) {
                FocusMode.BEEP -> "Beeped once. A next call rings."
                else -> "Silenced. A 2nd call in ${s.window} min will beep."
            }
            Notices.focus(this, "Focus \u00b7 $who called ($ord)", detail)
            return
          }
        }
        respondToCall(details, ringAsUsual)
    }

    /** One short beep tone from this phone. */
    private fun beep() {
        // ToneGenerator can fail to initialise. Any failure is swallowed, and the call response
        // has already been sent.
        runCatching {
            val tg = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
            tg.startTone(ToneGenerator.TONE_PROP_BEEP, 250)
            // The generator is released after 600 ms, which is after the 250 ms tone has ended.
            Handler(Looper.getMainLooper()).postDelayed({ tg.release() }, 600)
        }
    }
}
