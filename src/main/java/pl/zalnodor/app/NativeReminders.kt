/*
 * Builds and posts local reminder notifications. Rem.of reads a reminder with optString, so
 * missing JSON fields become empty strings. show calls ensureChannels every time, then picks one
 * of two paths. A priority of "important" gives an ongoing alarm on the alarm channel. Any other
 * priority gives an auto-cancelled reminder and, when allowed, a NoticeActivity window. The
 * notification id comes from notifId, so ReminderReceiver's done action cancels the same entry.
 */
package pl.zalnodor.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.provider.Settings

import androidx.core.app.NotificationCompat

import org.json.JSONObject

/**
 * Lokalne przypomnienia z planu CRM: ważne dzwonią jak budzik, dopóki zadanie nie zostanie
 * odhaczone; pozostałe dają krótki dźwięk i okno na dole ekranu ([NoticeActivity]).
 */
object NativeReminders {
    /**
     * An existing channel keeps its sound and vibration when created again with the same id, so
     * changed settings only take effect under a new id.
     */
    const val CH_ALARM = "zalnodor_alarm_v2"
    const val CH_REMINDER = "zalnodor_reminder_v1"

    data class Rem(
        val id: String, val kind: String, val title: String, val `when`: String,
        val body: String, val priority: String,
    ) {
        /**
         * Only the exact string "important" counts; an empty or any other priority goes to the
         * reminder channel.
         */
        val important get() = priority == "important"

        companion object {
            fun of(o: JSONObject) = Rem(
                o.optString("id"), o.optString("kind"), o.optString("title"), o.optString("when"),
                o.optString("body"), o.optString("priority"),
            )
        }
    }

    /**
     * Creating a channel that already exists keeps the user's settings for it, so this can run
     * before every show; without a NotificationManager nothing is created.
     */
    fun ensureChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(CH_ALARM, "Ważne zadania (alarm)", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Długi dzwonek alarmu, dopóki zadanie nie zostanie odhaczone"
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                enableVibration(true)
                // Values alternate off and on in ms: start at once, then three 800 ms buzzes
                // separated by 600 ms pauses.
                vibrationPattern = longArrayOf(0, 800, 600, 800, 600, 800)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            })
        nm.createNotificationChannel(
            NotificationChannel(CH_REMINDER, "Pozostałe przypomnienia", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Krótki dźwięk powiadomienia i okno na dole ekranu"
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                enableVibration(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            })
    }

    /** Same id as [NoticeNotify.notifId] of the window's data, so closing the window removes it too. */
    fun notifId(id: String) = NoticeNotify.notifId("rem:$id")

    fun show(ctx: Context, rem: Rem, fromUi: Boolean) {
        ensureChannels(ctx)
        val nid = notifId(rem.id)
        // Request code nid ties this PendingIntent to the reminder, so FLAG_UPDATE_CURRENT only
        // refreshes its own extras; task reminders open "/?task=<id>", others pass an empty path.
        val open = PendingIntent.getActivity(ctx, nid,
            ClaudeNotify.openIntent(ctx, if (rem.kind == "task") "/?task=${rem.id}" else ""),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Blank parts are dropped: when "14:00" with an empty body gives "14:00", while both set
        // give "14:00 · body".
        val text = listOf(rem.`when`, rem.body).filter { it.isNotBlank() }.joinToString(" · ")
        val b = NotificationCompat.Builder(ctx, if (rem.important) CH_ALARM else CH_REMINDER)
            .setSmallIcon(R.drawable.ic_bell).setContentTitle(rem.title).setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(open)
        if (rem.important) {
            // Dzwoni i nie da się go zsunąć, dopóki zadanie nie zostanie odhaczone.
            val done = PendingIntent.getBroadcast(ctx, nid,
                Intent(ctx, ReminderReceiver::class.java).setAction(ReminderReceiver.ACTION_DONE)
                    .putExtra(ReminderReceiver.EXTRA_ID, rem.id),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // setOngoing stops the user from swiping it away; tapping "Odhacz" sends ACTION_DONE,
            // which cancels it by the same nid.
            b.setCategory(NotificationCompat.CATEGORY_ALARM).setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true).setFullScreenIntent(open, true)
                .addAction(0, "Odhacz", done)
        } else {
            // Auto-cancel removes the notification once it is tapped.
            b.setCategory(NotificationCompat.CATEGORY_REMINDER).setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
            // Spoza aplikacji okno otwiera się tylko ze zgodą na nakładkę.
            if (fromUi || Settings.canDrawOverlays(ctx)) runCatching {
                // FLAG_ACTIVITY_NEW_TASK is required because ctx may be a receiver rather than an
                // activity; runCatching drops a start the system refuses.
                ctx.startActivity(Intent(ctx, NoticeActivity::class.java)
                    .putExtra(NoticeNotify.EXTRA_DATA, hashMapOf(
                        "id" to "rem:${rem.id}", "label" to "Przypomnienie", "title" to rem.title,
                        "body" to text, "x" to "1"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
            }
        }
        // Without posting permission nothing is posted, but a non-important reminder's window may
        // already have opened above.
        if (!ClaudeNotify.canPost(ctx)) return
        val n = b.build()
        // FLAG_INSISTENT makes the alarm sound repeat until the notification is cancelled or the
        // notification shade is opened.
        if (rem.important) n.flags = n.flags or Notification.FLAG_INSISTENT
        ctx.getSystemService(NotificationManager::class.java)?.notify(nid, n)
    }
}
