/*
 * Saves the push token in the "fcm" preferences and reports it to the CRM through
 * NoticeSetup.report, marked by the widget token and push token together.
 */
package pl.zalnodor.app

import android.content.Context

import kotlin.concurrent.thread

import org.json.JSONObject

/** Token push (FCM): zapamiętany z [PushService.onNewToken] i rejestrowany w CRM raz na parę tokenów. */
object Fcm {
  private const val PREFS = "fcm"

  fun keep(ctx: Context, pushToken: String) {
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("token", pushToken).apply()
    val widgetToken = WidgetApi.token(ctx) ?: return
    // Without a pairing token the push token is only stored; the report runs off the calling
    // thread and its errors are dropped.
    thread { runCatching { register(ctx, widgetToken) } }
  }

  fun register(ctx: Context, widgetToken: String) {
    val push = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", null) ?: return
    NoticeSetup.report(ctx, widgetToken, PREFS, JSONObject().put("op", "push_token").put("token", push),
      marker = "$widgetToken\n$push")
  }
}
