package pl.zalnodor.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import org.json.JSONObject

/**
 * Alarmy przypomnień z planu w snapshocie (`plan.reminders`: id, kind, title, when, body, priority
 * i `at` w ms). Przypomnienie, którego plan już nie ma, traci swój alarm.
 */
object LocalReminders {
    private const val PREFS = "local_reminders"

    fun schedule(ctx: Context, state: JSONObject) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val list = state.optJSONObject("plan")?.optJSONArray("reminders")
        val planned = mutableSetOf<String>()
        for (i in 0 until (list?.length() ?: 0)) {
            val o = list!!.optJSONObject(i) ?: continue
            val id = o.optString("id")
            val at = o.optLong("at")
            if (id.isBlank() || at <= now) continue
            planned += id
            val pi = fire(ctx, id, o.toString(), PendingIntent.FLAG_UPDATE_CURRENT)!!
            // As NoticeNotify.snooze: inexact while-idle when exact alarms are not allowed.
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            }
        }
        (prefs.getStringSet("ids", emptySet()) ?: emptySet()).filter { it !in planned }.forEach { id ->
            fire(ctx, id, null, PendingIntent.FLAG_NO_CREATE)?.let { am.cancel(it); it.cancel() }
        }
        prefs.edit().putStringSet("ids", planned).apply()
    }

    /** One alarm per reminder id; a null [rem] finds the existing one (extras don't tell intents apart). */
    private fun fire(ctx: Context, id: String, rem: String?, flags: Int): PendingIntent? =
        PendingIntent.getBroadcast(ctx, "rem:$id".hashCode(),
            Intent(ctx, ReminderReceiver::class.java).setAction(ReminderReceiver.ACTION_FIRE)
                .putExtra(ReminderReceiver.EXTRA_REM, rem),
            flags or PendingIntent.FLAG_IMMUTABLE)
}
