/*
 * Places a widget and checks when it asks the server for the app version. The first refresh asks,
 * a periodic refresh soon after does not, and a refresh by tap asks again. A newer release shows a
 * badge that leads to UpdateActivity and then to a VIEW intent for the APK. Once the installed
 * versionCode is raised, the badge is hidden and the accounts button shows again.
 */
package pl.zalnodor.app

import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class UpdateTest : WidgetHarness() {
    /**
     * Counts the logged successful version checks.
     */
    private fun versionAsks() = crm.seen("GET /api/app/version 200").size

    @Test
    fun newerVersionShowsBadgeThatOffersDownloadAndIsAskedOnlyWhenDue() {
        val id = place() // never asked before: the first refresh asks
        assertEquals(1, versionAsks())

        // The periodic work is looked up by its unique name. Meeting its constraints through the
        // WorkManager test driver makes it run now, which shows up as a second state fetch.
        val periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork("zalnodor-widget-periodic").get().single().id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(periodic)
        waitUntil { crm.seen("GET /api/widget/state 200").size == 2 }
        settle()
        // The periodic refresh made no version check, so the count stays at 1.
        assertEquals(1, versionAsks())

        // A refresh by tap asks for the version again, and the answer announces 1.1.0.
        tap(view(id).findViewById(R.id.refresh_box)); settle()
        assertEquals(2, versionAsks())
        assertTrue(shown(id, R.id.update_badge))
        assertEquals("v1.1.0 · aktualizuj", text(id, R.id.update_badge))

        tap(view(id).findViewById(R.id.update_badge))
        val open = shadowOf(app).nextStartedActivity
        assertEquals(UpdateActivity::class.java.name, open.component?.className)
        val screen = Robolectric.buildActivity(UpdateActivity::class.java, open).setup().get()
        val content = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        // In UpdateActivity's content, child 1 is the version text and child 2 the download
        // button.
        assertEquals("Nowa wersja: 1.1.0", (content.getChildAt(1) as TextView).text)
        (content.getChildAt(2) as Button).performClick()
        val download = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, download.action)
        assertEquals("${crm.url}/download/zalnodor-1.1.0.apk", download.dataString)

        // Installed as new as the announced release: no badge, the balance has its place back.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 2
        // With the installed version raised, available returns null, and the next tapped refresh
        // redraws the widget without the badge.
        assertNull(UpdateChecker.available(app))
        tap(view(id).findViewById(R.id.refresh_box)); settle()
        assertFalse(shown(id, R.id.update_badge))
        assertTrue(shown(id, R.id.btn_accounts))
    }
}
