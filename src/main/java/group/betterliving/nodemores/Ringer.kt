/*
 * Keeps one shared ringtone and vibration running between start and stop, holding them in fields
 * so stop can end them later. start checks Do-Not-Disturb and then the ringer mode. It vibrates
 * unless the ringer is silent, and adds the ringtone only in normal mode.
 */
package group.betterliving.nodemores

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Plays the default ringtone (looping where supported) with a repeating vibration
 * until stopped. Does nothing while Do-Not-Disturb filters or the ringer is silent;
 * in vibrate mode it only vibrates.
 */
object Ringer {
    private var tone: Ringtone? = null
    private var vibrator: Vibrator? = null

    fun start(c: Context) {
        // Stopping first means a repeated start never leaves an earlier tone or vibration running.
        stop()
        val nm = c.getSystemService(NotificationManager::class.java)
        if (nm.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL) return // DND on
        val am = c.getSystemService(AudioManager::class.java)
        if (am.ringerMode == AudioManager.RINGER_MODE_SILENT) return
        vibrate(c)
        if (am.ringerMode != AudioManager.RINGER_MODE_NORMAL) return
        // Any failure getting or playing the ringtone leaves tone null, while a vibration already
        // started keeps running.
        tone = runCatching {
            RingtoneManager.getRingtone(c, RingtoneManager.getActualDefaultRingtoneUri(c, RingtoneManager.TYPE_RINGTONE)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))?.apply {
                audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                // Below Android P the tone plays only once rather than looping.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
                play()
            }
        }.getOrNull()
    }

    private fun vibrate(c: Context) {
        val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            c.getSystemService(VibratorManager::class.java).defaultVibrator
        else @Suppress("DEPRECATION") c.getSystemService(Vibrator::class.java)
        // On a device without a vibrator the field stays null, so stop has nothing to cancel.
        if (!v.hasVibrator()) return
        vibrator = v
        // wait 0 ms, buzz 800 ms, pause 800 ms; repeats until cancelled
        v.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 800), 0))
    }

    fun stop() {
        tone?.stop(); tone = null
        vibrator?.cancel(); vibrator = null
    }
}
