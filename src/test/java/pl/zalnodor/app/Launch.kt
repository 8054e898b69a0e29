package pl.zalnodor.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start, as Android would do it, with the CRM stand-in running: the launcher activity of the
 * manifest, or with -Dlink=URL the activity that the link resolves to. Prints each screen's
 * visible text. Run: mvn -q test -Dtest=Launch [-Dlink=...]
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() = Crm().use { crm ->
        val app = RuntimeEnvironment.getApplication()
        val link = System.getProperty("link")
        val intent = if (link.isNullOrBlank()) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        else Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE).apply {
            val info = app.packageManager.resolveActivity(this, 0)?.activityInfo
                ?: error("no activity of the app handles $link")
            setClassName(info.packageName, info.name)
        }
        println("CRM stand-in: ${crm.url}")
        var next: Intent? = intent
        while (next != null) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(next.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(cls, next).setup().get()
            // Background work (the server's answer) comes back through the main thread.
            repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
            println("=== ${cls.simpleName} ===")
            print(activity.window.decorView)
            next = shadowOf(activity).nextStartedActivity?.takeIf { it.component?.packageName == app.packageName }
        }
        crm.requests.forEach { println("CRM: $it") }
    }

    private fun print(v: View) {
        if (v.visibility != View.VISIBLE) return
        when (v) {
            is WebView -> println("[web] ${shadowOf(v).lastLoadedUrl}")
            is TextView -> if (v.text.isNotBlank()) println(v.text)
            is ViewGroup -> for (i in 0 until v.childCount) print(v.getChildAt(i))
        }
    }
}
