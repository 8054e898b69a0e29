package pl.zalnodor.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.RemoteInput

/** Odpowiedź wpisana w powiadomieniu komunikatu Claude (RemoteInput) → POST pod jej adres. */
class ClaudeReplyReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != ClaudeNotify.ACTION_REPLY) return
        val text = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(ClaudeNotify.KEY_REPLY)
            ?.toString().orEmpty()
        val url = intent.getStringExtra(ClaudeNotify.EXTRA_REPLY_URL).orEmpty()
        if (text.isBlank() || url.isBlank()) return
        val nid = intent.getIntExtra(ClaudeNotify.EXTRA_NID, 0)
        val page = intent.getStringExtra(ClaudeNotify.EXTRA_PAGE).orEmpty()
        val app = ctx.applicationContext
        // goAsync keeps the broadcast alive until the POST and the result notification are done.
        val pending = goAsync()
        Thread {
            try {
                ClaudeNotify.replyResult(app, nid, ClaudeNotify.postReply(url, text), text, page)
            } finally {
                pending.finish()
            }
        }.start()
    }
}
