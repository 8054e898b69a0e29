/*
 * Handles the two broadcasts built by LocalReminders and NativeReminders. FIRE rebuilds the
 * reminder from its JSON extra and shows it with fromUi false, so a window needs overlay
 * permission. DONE cancels the notification under the same notifId and forwards the id to the
 * widget's own done action.
 */
package pl.zalnodor.app

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import org.json.JSONObject

import pl.zalnodor.app.widget.ZalnodorWidget

/**
 * Alarm przypomnienia z [LocalReminders] → [NativeReminders.show]; „Odhacz” ważnego zadania
 * zdejmuje alarm i odhacza zadanie tak jak widżet.
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            // A missing extra makes either action a no-op.
            ACTION_FIRE -> intent.getStringExtra(EXTRA_REM)?.let {
                NativeReminders.show(ctx, NativeReminders.Rem.of(JSONObject(it)), false)
            }
            ACTION_DONE -> intent.getStringExtra(EXTRA_ID)?.let { id ->
                ctx.getSystemService(NotificationManager::class.java)?.cancel(NativeReminders.notifId(id))
                ctx.sendBroadcast(Intent(ctx, ZalnodorWidget::class.java)
                    .setAction(ZalnodorWidget.ACTION_DONE).putExtra(ZalnodorWidget.EXTRA_ID, id))
            }
        }
    }

    companion object {
        const val ACTION_FIRE = "pl.zalnodor.app.REMINDER_FIRE"
        const val ACTION_DONE = "pl.zalnodor.app.REMINDER_DONE"
        const val EXTRA_REM = "pl.zalnodor.app.REMINDER"
        const val EXTRA_ID = "pl.zalnodor.app.REMINDER_ID"
    }
}
