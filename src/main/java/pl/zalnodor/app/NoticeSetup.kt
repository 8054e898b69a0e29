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
  fun report(ctx: Context, widgetToken: String) =
    report(ctx, widgetToken, "notice_notify", JSONObject().put("op", "native_notices").put("on", true))

  /** Posts [body] once per [marker] (by default the widget token); the marker lives in [prefsName]. */
  fun report(ctx: Context, widgetToken: String, prefsName: String, body: JSONObject, marker: String = widgetToken) {
    val prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    // A token hash is stored, so a new token is reported again.
    val reported = marker.hashCode().toString()
    if (prefs.getString("reported", null) == reported) return
    WidgetApi.postAction(widgetToken, body)
    // If postAction throws, the marker is not written and the next call retries.
    prefs.edit().putString("reported", reported).apply()
  }
}
