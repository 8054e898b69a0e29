/*
 * Plays one sound with a vibration. It holds at most one MediaPlayer and one Vibrator in shared
 * fields, and every entry point is synchronized on the object. playOnce always stops the previous
 * sound first. release clears the field only while the player it frees is still the current one.
 */
package pl.zalnodor.app

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.VibrationEffect
import android.os.Vibrator

/** Jednorazowy dźwięk z wibracją towarzyszący oknu na wierzchu; [stop] ucisza go. */
object ReminderSound {
    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    @Synchronized
    fun playOnce(ctx: Context, uri: Uri, usage: Int, pattern: LongArray) {
        stop()
        // A sound or vibration that can't start is skipped; the caller's window still shows.
        runCatching {
            MediaPlayer().also { player = it }.apply {
                setAudioAttributes(AudioAttributes.Builder().setUsage(usage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                setDataSource(ctx.applicationContext, uri)
                // The player frees itself on completion, so a sound that plays to the end needs no
                // stop call.
                setOnCompletionListener { release(it) }
                prepare()
                start()
            }
        }.onFailure { player?.let(::release) }
        runCatching {
            vibrator = ctx.getSystemService(Vibrator::class.java)?.apply {
                // A repeat index of -1 plays the pattern once.
                vibrate(VibrationEffect.createWaveform(pattern, -1))
            }
        }
    }

    @Synchronized
    private fun release(mp: MediaPlayer) {
        mp.release()
        if (player === mp) player = null
    }

    @Synchronized
    fun stop() {
        player?.let { runCatching { it.stop() }; release(it) }
        vibrator?.cancel()
        vibrator = null
    }
}
