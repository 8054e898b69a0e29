/*
 * Hosts the CRM pages in a WebView with JavaScript and DOM storage on. onCreate and onNewIntent
 * both go through handle, which loads the intent's URL or the base address. When the intent
 * carries a seen source and id and the app is paired, handle also posts a "seen" action on a
 * background thread.
 */
package pl.zalnodor.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import kotlin.concurrent.thread

import org.json.JSONObject

/**
 * Launcher: strony CRM w WebView — adres z intencji albo adres bazowy. Przy pierwszym starcie
 * otwiera listę uprawnień; wiersz powiadomienia z widżetu (SEEN_SOURCE/SEEN_ID) zgłasza CRM jako
 * przeczytany.
 */
class MainActivity : Activity() {
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to a browser.
            webViewClient = WebViewClient()
        }
        setContentView(web)
        handle(intent)
        if (!NotifySetupActivity.shown(this)) startActivity(Intent(this, NotifySetupActivity::class.java))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this newest intent rather than the one that
        // created the activity.
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent) {
        web.loadUrl(intent.dataString ?: WidgetApi.base())
        val source = intent.getStringExtra(SEEN_SOURCE)
        val id = intent.getStringExtra(SEEN_ID)
        val token = WidgetApi.token(this)
        // A missing source, id or pairing token skips only the report; the page has already
        // started loading.
        if (source.isNullOrBlank() || id.isNullOrBlank() || token == null) return
        thread {
            runCatching {
                WidgetApi.postAction(token, JSONObject().put("op", "seen").put("source", source).put("id", id))
            }
        }
    }

    companion object {
        const val SEEN_SOURCE = "pl.zalnodor.app.SEEN_SOURCE"
        const val SEEN_ID = "pl.zalnodor.app.SEEN_ID"
    }
}
