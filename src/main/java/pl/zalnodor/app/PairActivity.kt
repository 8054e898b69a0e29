/*
 * Handles a link whose token query parameter carries a widget key. A key with an accepted prefix
 * is checked by fetching the widget state on a background thread. On success it stores the key and
 * state, refreshes the widgets, schedules the refresh worker and local reminders, and may ask for
 * notification permission. All messages go through show(), which fills two text views and toggles
 * a retry button built once in buildUi.
 */
package pl.zalnodor.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import kotlin.concurrent.thread

import pl.zalnodor.app.widget.RefreshWorker
import pl.zalnodor.app.widget.WidgetStore
import pl.zalnodor.app.widget.ZalnodorWidget

// Obsługuje link z parametrem token: weryfikuje klucz na serwerze,
// zapisuje go i od razu odświeża widgety.
class PairActivity : Activity() {
    /**
     * These three views are assigned in buildUi, which onCreate runs before handle, because show
     * writes to them.
     */
    private lateinit var title: TextView
    private lateinit var info: TextView
    private lateinit var retry: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildUi()
        handle(intent)
    }

    /**
     * setIntent keeps getIntent pointing at the newest link, and the link is then processed like a
     * fresh launch.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent?) {
        // After trimming, only values starting with "zw_" or "zp_" pass. For example, "zw_abc"
        // goes on to verify, while "abc" or an absent parameter shows the error without retry,
        // since the same link would fail again.
        val token = intent?.data?.getQueryParameter("token")?.trim()
        if (token.isNullOrEmpty() || (!token.startsWith("zw_") && !token.startsWith("zp_"))) {
            show("Nieprawidłowy link",
                "Link nie zawiera klucza widgetu. Wygeneruj nowy w aplikacji: Ustawienia → Widget Android → Połącz widget.",
                retry = false)
            return
        }
        verify(token)
    }

    private fun verify(token: String) {
        // Hides retry while the request runs; this also covers a retry tap calling verify again.
        show("Łączę widget…", "Sprawdzam klucz na serwerze.", retry = false)
        // runCatching captures any exception from the network call, including ApiError, so the
        // worker thread does not crash. Results return to the main thread because views are
        // changed there.
        thread {
            val result = runCatching { WidgetApi.fetchState(token) }
            runOnUiThread {
                result.onSuccess { state ->
                    WidgetApi.saveToken(this, token)
                    WidgetStore.saveState(this, state)
                    ZalnodorWidget.updateAll(this)
                    RefreshWorker.schedule(this)
                    // Przypomnienia lokalne — z bieżącego planu.
                    LocalReminders.schedule(this, state)
                    // Od Androida 13 powiadomienia wymagają zgody użytkownika.
                    if (Build.VERSION.SDK_INT >= 33 &&
                        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        // Request code 7 has no result handling here; pairing counts as finished
                        // whether or not the user grants the permission.
                        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7)
                    }
                    val agenda = state.optJSONObject("agenda")
                    // A missing agenda object or count field falls back to 0 through optInt and
                    // the elvis default.
                    val today = agenda?.optInt("todayCount") ?: 0
                    val overdue = agenda?.optInt("overdueCount") ?: 0
                    show(
                        "Widget połączony ✓",
                        "Aplikacja ma dostęp do danych.\n\n" +
                            "${state.optString("weekday")}, ${state.optString("dateLabel")}\n" +
                            "Dziś: $today · zaległe: $overdue",
                        retry = false,
                    )
                }.onFailure { err ->
                    val unauthorized = err is WidgetApi.ApiError && err.status == 401
                    // A 401 means the key itself was refused, so retry is hidden. Any other
                    // failure keeps retry visible and re-runs verify with the same token.
                    show(
                        "Nie udało się połączyć",
                        if (unauthorized)
                            "Serwer odrzucił klucz (${err.message}). Wygeneruj nowy w Ustawienia → Widget Android."
                        else
                            "Brak połączenia z serwerem: ${err.message}",
                        retry = !unauthorized,
                    ) { verify(token) }
                }
            }
        }
    }

    /**
     * Each call replaces the retry listener; with no onRetry given, a tap on the button does
     * nothing.
     */
    private fun show(heading: String, body: String, retry: Boolean, onRetry: (() -> Unit)? = null) {
        title.text = heading
        info.text = body
        this.retry.visibility = if (retry) View.VISIBLE else View.GONE
        this.retry.setOnClickListener { onRetry?.invoke() }
    }

    /**
     * Multiplies by density and truncates, e.g. 48 at density 2.75 gives 132 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Builds a full-width button 48 dp high with a 12 dp top margin and a rounded background in
     * the given colour.
     */
    private fun pill(text: String, bg: Int, fg: Int): Button = Button(this).apply {
        this.text = text
        isAllCaps = false
        setTextColor(fg)
        textSize = 15f
        background = GradientDrawable().apply {
            cornerRadius = dp(12).toFloat()
            setColor(bg)
        }
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(48),
        ).apply { topMargin = dp(12) }
    }

    private fun buildUi() {
        val gold = Color.parseColor("#D4AF37")
        title = TextView(this).apply { textSize = 22f; setTypeface(typeface, Typeface.BOLD); setTextColor(gold) }
        info = TextView(this).apply {
            textSize = 15f
            setTextColor(Color.parseColor("#E5E7EB"))
            setLineSpacing(0f, 1.25f)
            setPadding(0, dp(12), 0, dp(12))
        }
        retry = pill("Spróbuj ponownie", Color.parseColor("#2563EB"), Color.WHITE)
        val done = pill("Otwórz aplikację", gold, Color.WHITE).apply {
            setOnClickListener {
                // Opens MainActivity and closes this screen whatever the pairing result was.
                startActivity(Intent(this@PairActivity, MainActivity::class.java))
                finish()
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(28), dp(28), dp(28), dp(28))
            addView(title)
            addView(info)
            addView(retry)
            addView(done)
        })
    }
}
