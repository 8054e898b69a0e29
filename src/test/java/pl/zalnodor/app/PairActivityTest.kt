package pl.zalnodor.app

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import pl.zalnodor.app.widget.WidgetStore

class PairActivityTest : CrmTest() {
    /** Opens a pairing link as Android would: the activity comes from the manifest's intent filter. */
    private fun open(link: String): LinearLayout {
        // CATEGORY_BROWSABLE is added because an intent only resolves to filters that declare
        // every category it carries, which is how a link opened from a browser is matched.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        // This fails if the manifest sends pairing links to any activity other than PairActivity.
        assertEquals(PairActivity::class.java.name, info.name)
        intent.setClassName(info.packageName, info.name)
        val a = Robolectric.buildActivity(PairActivity::class.java, intent).setup().get()
        return a.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
    }

    private fun LinearLayout.text(i: Int) = (getChildAt(i) as TextView).text.toString()
    private fun LinearLayout.retry() = getChildAt(2) as Button

    @Test
    fun knownTokenPairsAndShowsTheServersCounts() {
        val screen = open("https://crm.example/widget/pair?token=zw_demo")
        // The "connecting" text stays until the background pairing call answers, so the test waits
        // for it to change before reading the result.
        waitUntil { screen.text(0) != "Łączę widget…" }
        assertEquals("Widget połączony ✓", screen.text(0))
        assertTrue(screen.text(1), Regex("\\w+, \\d+ \\w+ \\d{4}\nDziś: 3 · zaległe: 2").containsMatchIn(screen.text(1)))
        assertEquals("zw_demo", WidgetApi.token(app))
        assertEquals(3, WidgetStore.state(app)!!.getJSONObject("agenda").getJSONArray("today").length())
    }

    @Test
    fun badLinkRejectedKeyAndUnreachableServerEachHaveTheirMessage() {
        val bad = open("https://crm.example/widget/pair?token=xx_demo")
        assertEquals("Nieprawidłowy link", bad.text(0))
        assertEquals(View.GONE, bad.retry().visibility)
        assertTrue(crm.requests.isEmpty())

        // A 401 from the server is treated as final: no retry is offered and no token is saved.
        val rejected = open("https://crm.example/widget/pair?token=zw_unknown")
        waitUntil { rejected.text(0) != "Łączę widget…" }
        assertEquals("Nie udało się połączyć", rejected.text(0))
        assertTrue(rejected.text(1).startsWith("Serwer odrzucił klucz (HTTP 401)"))
        assertEquals(View.GONE, rejected.retry().visibility)
        assertNull(WidgetApi.token(app))

        crm.close()
        val offline = open("https://crm.example/widget/pair?token=zp_demo")
        waitUntil { offline.text(0) != "Łączę widget…" }
        assertTrue(offline.text(1).startsWith("Brak połączenia z serwerem"))
        assertEquals(View.VISIBLE, offline.retry().visibility)
        assertNull(WidgetApi.token(app))
    }
}
