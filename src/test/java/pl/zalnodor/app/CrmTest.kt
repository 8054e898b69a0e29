package pl.zalnodor.app

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Common ground of the tests: a test WorkManager, notifications allowed, the CRM stand-in on this
 * machine, and a wait for work that answers through the main thread.
 */
@RunWith(RobolectricTestRunner::class)
abstract class CrmTest {
    lateinit var crm: Crm
    val app: Application get() = RuntimeEnvironment.getApplication()
    val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before
    fun startCrm() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        crm = Crm()
    }

    @After
    fun stopCrm() {
        crm.close()
        WorkManagerTestInitHelper.closeWorkDatabase()
    }

    /** Idles the main looper until [cond] holds; background threads and workers answer through it. */
    fun waitUntil(timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(50)
        }
    }

    /** Waits until no one-off work is queued or running (the periodic refresh waits for its turn). */
    fun settle() = waitUntil {
        WorkManager.getInstance(app).getWorkInfos(
            WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING),
        ).get().all { it.state == WorkInfo.State.ENQUEUED && it.periodicityInfo != null }
    }
}
