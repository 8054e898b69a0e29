package pl.zalnodor.app

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : CrmTest() {
    /**
     * The WebView is taken as the first child of the content frame, so this helper fails if
     * MainActivity places anything else there.
     */
    private fun web(a: MainActivity) = a.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    @Test
    fun startShowsCrmAndOpensChecklistOnlyOnFirstStart() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val first = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals(crm.url, shadowOf(web(first)).lastLoadedUrl)
        // The first launch must start the checklist. Setting it up is what makes
        // NotifySetupActivity.shown true, and that flag is what keeps the second launch from
        // starting it.
        val checklist = shadowOf(first).nextStartedActivity
        assertEquals(NotifySetupActivity::class.java.name, checklist.component?.className)
        Robolectric.buildActivity(NotifySetupActivity::class.java, checklist).setup()
        assertTrue(NotifySetupActivity.shown(app))

        val second = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Null means the second launch started no activity at all.
        assertNull(shadowOf(second).nextStartedActivity)
    }

    @Test
    fun linkWithSeenExtrasShowsUrlAndTellsCrm() {
        // A widget token is saved before the launch, and the seen report is then expected to
        // arrive as an action POST to the widget API.
        WidgetApi.saveToken(app, "zw_demo")
        val url = "${crm.url}/asystent?r=7"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url), app, MainActivity::class.java)
            .putExtra(MainActivity.SEEN_SOURCE, "mail").putExtra(MainActivity.SEEN_ID, "n7")
        val a = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals(url, shadowOf(web(a)).lastLoadedUrl)
        waitUntil { crm.seen("POST /api/widget/action 200").isNotEmpty() }
        assertTrue(crm.requests.single().contains("\"op\":\"seen\",\"source\":\"mail\",\"id\":\"n7\""))
    }
}
