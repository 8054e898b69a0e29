package pl.zalnodor.app

import android.content.Context

import org.json.JSONException
import org.json.JSONObject

/**
 * Zgłasza CRM, że natywne powiadomienia są włączone — raz na token (marker
 * w SharedPreferences).
 */
object NoticeSetup {
  @Throws(JSONException::class)
  fun report(ctx: Context, widgetToken: String) {
    val prefs = ctx.getSharedPreferences("notice_notify", Context.MODE_PRIVATE)
    // A token hash is stored, so a new token is reported again.
    val reported = widgetToken.hashCode().toString()
    if (prefs.getString("reported", null) == reported) return
    val body = JSONObject().put("op", "native_notices").put("on", true)
    WidgetApi.postAction(widgetToken, body)
    // If postAction throws, the marker is not written and the next call retries.
    prefs.edit().putString("reported", reported).apply()
  }
}
