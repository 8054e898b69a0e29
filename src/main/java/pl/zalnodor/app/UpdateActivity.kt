/*
 * Shows the update stored by UpdateChecker.available as a title, a version line and a download
 * button built in code. It reads only the last saved check and makes no network call. The button
 * opens the update URL with ACTION_VIEW.
 */
package pl.zalnodor.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

// Plakietka aktualizacji z widżetu: nazwa nowej wersji i pobranie jej pliku.
class UpdateActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val update = UpdateChecker.available(this)
        val gold = Color.parseColor("#D4AF37")
        val title = TextView(this).apply {
            textSize = 22f; setTypeface(typeface, Typeface.BOLD); setTextColor(gold)
            text = if (update != null) "Dostępna aktualizacja" else "Aplikacja jest aktualna"
        }
        val info = TextView(this).apply {
            textSize = 15f
            setTextColor(Color.parseColor("#E5E7EB"))
            setPadding(0, dp(12), 0, dp(12))
            text = if (update != null) "Nowa wersja: ${update.name}" else "Brak nowszej wersji."
        }
        val download = Button(this).apply {
            // With no update the text reads "Pobierz wersję " with an empty name, but the button
            // is set GONE just below.
            text = "Pobierz wersję ${update?.name.orEmpty()}"
            isAllCaps = false
            setTextColor(Color.WHITE)
            textSize = 15f
            background = GradientDrawable().apply { cornerRadius = dp(12).toFloat(); setColor(gold) }
            visibility = if (update != null) View.VISIBLE else View.GONE
            // The button is only visible with a non-null update; runCatching also drops the
            // failure when no app can open the URL.
            setOnClickListener {
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update!!.url))) }
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(28), dp(28), dp(28), dp(28))
            addView(title)
            addView(info)
            addView(download, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)))
        })
    }

    /**
     * Converts dp to pixels and truncates: at density 2.75, dp(12) gives 33.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
