package pl.zalnodor.app

import android.content.Context

import org.json.JSONObject

/** Zgłasza CRM, że pytania od asystenta przychodzą jako push — raz na token. */
object ClaudeSetup {
  fun report(ctx: Context, widgetToken: String) =
    NoticeSetup.report(ctx, widgetToken, "claude_setup", JSONObject().put("op", "claude_questions").put("on", true))
}
