/*
 * Runs one widget action on the IO dispatcher. It posts {op, id} with the stored pairing token,
 * then fetches the fresh state inside the same runCatching. On success it saves the state,
 * reschedules reminders and clears the notice. Any exception, including a missing token, becomes
 * the notice text instead.
 */
package pl.zalnodor.app.widget

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import pl.zalnodor.app.LocalReminders
import pl.zalnodor.app.WidgetApi

/**
 * Akcja widżetu na serwerze (done, move_overdue, poll_mail), potem świeży snapshot.
 * Sukces zapisuje snapshot i jego przypomnienia, czyści komunikat i oczekujące odhaczenie;
 * porażka zdejmuje odhaczenie i mówi o błędzie.
 */
class ActionWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        // A missing op is the only failure result; every other outcome returns success, so
        // WorkManager never retries it.
        val op = inputData.getString(KEY_OP) ?: return Result.failure()
        val id = inputData.getString(KEY_ID)
        val result = withContext(Dispatchers.IO) {
            runCatching {
                val token = WidgetApi.token(ctx) ?: throw IllegalStateException("widget nie jest połączony")
                val body = JSONObject().put("op", op)
                if (id != null) body.put("id", id)
                WidgetApi.postAction(token, body)
                WidgetApi.fetchState(token)
            }
        }
        result.onSuccess { state ->
            WidgetStore.saveState(ctx, state)
            LocalReminders.schedule(ctx, state)
            WidgetStore.setNotice(ctx, null)
        }.onFailure { e ->
            WidgetStore.setNotice(ctx, "nie udało się: ${e.message ?: "błąd sieci"}")
        }
        // The pending done mark is removed after both success and failure, then every widget is
        // redrawn to show the outcome.
        if (id != null) WidgetStore.removePendingDone(ctx, id)
        ZalnodorWidget.updateAll(ctx)
        return Result.success()
    }

    companion object {
        private const val KEY_OP = "op"
        private const val KEY_ID = "id"

        fun run(ctx: Context, op: String, id: String? = null) {
            // A null id leaves getString returning null in doWork, so ops such as move_overdue
            // send no "id" field.
            val req = OneTimeWorkRequestBuilder<ActionWorker>()
                .setInputData(workDataOf(KEY_OP to op, KEY_ID to id))
                .build()
            WorkManager.getInstance(ctx).enqueue(req)
        }
    }
}
