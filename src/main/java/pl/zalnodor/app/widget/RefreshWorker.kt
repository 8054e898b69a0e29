/*
 * Refreshes the home-screen widget's data in the background through WorkManager, either every 15
 * minutes while a network is available or once on demand. doWork reads the pairing token, fetches
 * state, and stores either the state or an error in WidgetStore. It then runs the update check and
 * repaints the widget on every path. refreshNow first ensures the periodic job exists, then
 * enqueues a one-shot job; the unique work names keep at most one of each queued.
 */
package pl.zalnodor.app.widget

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.zalnodor.app.ClaudeSetup
import pl.zalnodor.app.Fcm
import pl.zalnodor.app.LocalReminders
import pl.zalnodor.app.NativeSetup
import pl.zalnodor.app.NoticeSetup
import pl.zalnodor.app.UpdateChecker
import pl.zalnodor.app.WidgetApi
import java.util.concurrent.TimeUnit

/**
 * Cykliczne odświeżanie danych widżetu + jednorazowe odświeżenie na żądanie.
 * Pobranie stanu → zapis snapshotu → przeplanowanie lokalnych przypomnień →
 * przemalowanie widżetu.
 */
class RefreshWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    /**
     * Returns success even when the token is missing or the fetch fails, so WorkManager never
     * retries; the failure is recorded in WidgetStore for the widget to show instead.
     */
    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val token = WidgetApi.token(ctx)
        if (token == null) {
            WidgetStore.saveError(ctx, "unpaired")
        } else {
            // runCatching turns any exception from the fetch, ApiError included, into a failed
            // Result, which the two branches below handle.
            val result = withContext(Dispatchers.IO) { runCatching { WidgetApi.fetchState(token) } }
            result.onSuccess { state ->
                WidgetStore.saveState(ctx, state)
                WidgetStore.setNotice(ctx, null)
                LocalReminders.schedule(ctx, state)
                // Each report is wrapped separately, so one failing call neither skips the later
                // ones nor fails the worker.
                withContext(Dispatchers.IO) { runCatching { Fcm.register(ctx, token) } }
                withContext(Dispatchers.IO) { runCatching { NativeSetup.report(ctx, token) } }
                withContext(Dispatchers.IO) { runCatching { ClaudeSetup.report(ctx, token) } }
                withContext(Dispatchers.IO) { runCatching { NoticeSetup.report(ctx, token) } }
            }.onFailure { e ->
                // Błąd zapisujemy tylko, gdy w międzyczasie nie zmieniono parowania
                if (WidgetApi.token(ctx) != token) return@onFailure
                // A 401 is stored as the fixed code "unauthorized"; any other failure stores the
                // exception message, or the fallback text when the message is null.
                if (e is WidgetApi.ApiError && e.status == 401) {
                    WidgetStore.saveError(ctx, "unauthorized")
                } else {
                    WidgetStore.saveError(ctx, e.message ?: "błąd sieci")
                }
            }
        }

        // Sprawdzanie aktualizacji; flaga z danych wejściowych wymusza sprawdzenie
        withContext(Dispatchers.IO) {
            runCatching {
                // The flag defaults to false because periodic runs get no input data; only
                // refreshNow(checkUpdate = true) forces a check.
                UpdateChecker.check(ctx, inputData.getBoolean(KEY_CHECK_UPDATE, false))
            }
        }

        // Runs on every path, so the widget shows the new state, the saved error, or the unpaired
        // marker.
        ZalnodorWidget.updateAll(ctx)
        return Result.success()
    }

    companion object {
        private const val PERIODIC = "zalnodor-widget-periodic"
        private const val NOW = "zalnodor-widget-now"
        private const val KEY_CHECK_UPDATE = "checkUpdate"

        /** Okresowe odświeżanie co 15 min przy dostępnej sieci. */
        fun schedule(ctx: Context) {
            val req = PeriodicWorkRequestBuilder<RefreshWorker>(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .build()
            // KEEP leaves an already queued periodic job untouched, so repeated calls don't
            // restart its 15-minute timer.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                PERIODIC, ExistingPeriodicWorkPolicy.KEEP, req,
            )
        }

        fun cancel(ctx: Context) {
            // Cancels only the periodic job; a pending one-shot refresh under NOW still runs.
            WorkManager.getInstance(ctx).cancelUniqueWork(PERIODIC)
        }

        /** Jednorazowy refresh „natychmiast”; zastępuje poprzedni oczekujący. */
        fun refreshNow(ctx: Context, checkUpdate: Boolean = false) {
            schedule(ctx)
            val req = OneTimeWorkRequestBuilder<RefreshWorker>()
                .setInputData(workDataOf(KEY_CHECK_UPDATE to checkUpdate))
                .build()
            // REPLACE cancels any pending or running one-shot refresh, so rapid calls collapse
            // into the latest request and its checkUpdate flag.
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                NOW, ExistingWorkPolicy.REPLACE, req,
            )
        }
    }
}
