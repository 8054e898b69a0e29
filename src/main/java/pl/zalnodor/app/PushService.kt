package pl.zalnodor.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Wiadomości danych FCM: `type=claude` → pytanie lub komunikat asystenta ([ClaudeNotify]),
 * reszta → komunikat CRM ([NoticeNotify]).
 */
class PushService : FirebaseMessagingService() {
  override fun onNewToken(token: String) = Fcm.keep(applicationContext, token)

  override fun onMessageReceived(message: RemoteMessage) {
    val d = message.data
    if (d.isEmpty()) return
    if (d["type"] == "claude") ClaudeNotify.show(this, d) else NoticeNotify.show(this, d)
  }
}
