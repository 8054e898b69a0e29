/*
 * Routes notice broadcasts: a snooze alarm shows the stored notice again, and a button press runs
 * that button's action.
 */
package pl.zalnodor.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Odbiera alarm odłożonego komunikatu ([NoticeNotify.ACTION_FIRE]) i guziki
 * powiadomienia ([NoticeNotify.ACTION_BTN]).
 */
class NoticeReceiver : BroadcastReceiver() {
  override fun onReceive(ctx: Context, intent: Intent) {
    val data = NoticeNotify.dataOf(intent)
    when (intent.action) {
      NoticeNotify.ACTION_FIRE -> NoticeNotify.show(ctx, data)
      NoticeNotify.ACTION_BTN -> {
        // goAsync keeps the broadcast alive until press calls done, which for a POST button runs
        // on a background thread.
        val pending = goAsync()
        NoticeNotify.press(ctx, data, intent.getIntExtra(NoticeNotify.EXTRA_BTN, 0)) { pending.finish() }
      }
    }
  }
}
