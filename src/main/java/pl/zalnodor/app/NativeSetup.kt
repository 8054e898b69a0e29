package pl.zalnodor.app

import android.content.Context

import org.json.JSONObject

/** Zgłasza CRM, że natywne przypomnienia są włączone — raz na token. */
object NativeSetup {
  fun report(ctx: Context, widgetToken: String) =
    NoticeSetup.report(ctx, widgetToken, "native_reminders", JSONObject().put("op", "native_reminders").put("on", true))
}
