package pl.zalnodor.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Obsługuje akcje z powiadomienia: odpowiedź albo odrzucenie pytania. */
class ClaudeAnswerReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val q = ClaudeNotify.Q.from(intent)
        // Intents without an id are ignored.
        if (q.id.isBlank()) return
        when (intent.action) {
            ClaudeNotify.ACTION_ANSWER -> {
                // goAsync keeps the broadcast alive past onReceive until the answer callback calls
                // finish.
                val pending = goAsync()
                // The index is -1 when the extra is missing.
                ClaudeNotify.answer(ctx, q, intent.getIntExtra(ClaudeNotify.EXTRA_INDEX, -1)) { pending.finish() }
            }
            ClaudeNotify.ACTION_DISMISS -> ClaudeNotify.dismiss(ctx, q)
        }
    }
}
