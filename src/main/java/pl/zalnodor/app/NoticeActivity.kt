/*
 * Shows one notice as a bottom card over a dimmed full-screen backdrop, built entirely in code
 * from the string map that NoticeNotify.dataOf extracts from the launching intent. The map drives
 * everything: header label, title, body, an optional close X, an optional snooze panel, and up to
 * three action buttons keyed by index suffixes 0 to 2. Every way of leaving the card ends in
 * finish(): a backdrop tap, the X, a snooze choice, an action, or a NOTICE_CLOSE broadcast whose
 * id matches. The X, snooze and action paths first report back through NoticeNotify.close, snooze
 * or press. A new intent rebuilds the activity, so the view is always built from the map of the
 * latest intent.
 */
package pl.zalnodor.app

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Okno komunikatu: karta z nagłówkiem, treścią, opcjonalnym panelem przełożenia
 * i przyciskami akcji. Zamykane przez X, przycisk akcji lub broadcast NOTICE_CLOSE.
 */
class NoticeActivity : Activity() {
    /**
     * Every other member reads the notice through this map, so it must be filled in onCreate
     * before view() runs.
     */
    private var data: Map<String, String> = emptyMap()

    /**
     * Read on every access, so it always reflects the current map; an empty string means the
     * notice is invalid.
     */
    private val noticeId: String get() = data["id"] ?: ""
    /**
     * At 600dp or wider, the card is capped at 560dp and centred instead of spanning the screen.
     */
    private val wide: Boolean get() = resources.configuration.screenWidthDp >= 600

    private val closer = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // Finishes only when the broadcast's id extra equals this notice's id, so closing one
            // notice leaves any other notice's card open.
            if (i.getStringExtra("id") == noticeId) finish()
        }
    }

    // Paleta.
    private val sky = Color.parseColor("#0EA5E9")
    private val skyDark = Color.parseColor("#0369A1")
    private val skySoft = Color.parseColor("#F0F9FF")
    private val skyLine = Color.parseColor("#BAE6FD")
    private val line = Color.parseColor("#E2E8F0")
    private val ink = Color.parseColor("#1E293B")
    private val muted = Color.parseColor("#64748B")
    private val faint = Color.parseColor("#94A3B8")
    private val red = Color.parseColor("#EF4444")
    private val appBlue = Color.parseColor("#2563EB")
    private val appBlueSoft = Color.parseColor("#EFF6FF")
    private val goldApp = Color.parseColor("#D4AF37")

    /**
     * Loaded lazily because resources are only usable once the activity is attached; font() falls
     * back to the default typeface on failure.
     */
    private val fReg by lazy { font(R.font.manrope_regular) }
    private val fSemi by lazy { font(R.font.manrope_semibold) }
    private val fBold by lazy { font(R.font.manrope_bold) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before the blank check and view(), since both read the map.
        data = NoticeNotify.dataOf(intent)
        // Returns before the receiver is registered, which is why onDestroy tolerates an
        // unregister failure.
        if (noticeId.isBlank()) { finish(); return }
        setContentView(view())
        val filter = IntentFilter(NoticeNotify.ACTION_CLOSE)
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it; the RECEIVER_NOT_EXPORTED constant does not exist below 33.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(closer, filter, Context.RECEIVER_NOT_EXPORTED)
        else registerReceiver(closer, filter)
    }

    /**
     * setIntent makes the recreated instance read the new intent in onCreate, so the card then
     * shows the new notice.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); recreate() }
    /**
     * The catch covers the early-finish path in onCreate, where the receiver was never registered
     * and unregistering would throw.
     */
    override fun onDestroy() { try { unregisterReceiver(closer) } catch (_: Throwable) {}; super.onDestroy() }

    /**
     * Converts dp to pixels, truncating toward zero.
     */
    private fun dp(v: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics
    ).toInt()

    // Kolor c z przezroczystością ok. 10%.
    private fun tint(c: Int) = Color.argb(26, Color.red(c), Color.green(c), Color.blue(c))

    /**
     * The radius is given in dp; the optional stroke is always 1dp wide.
     */
    private fun round(fill: Int, r: Int, stroke: Int? = null) = GradientDrawable().apply {
        setColor(fill); cornerRadius = dp(r).toFloat()
        if (stroke != null) setStroke(dp(1), stroke)
    }

    /**
     * Font padding is turned off so the padding set in code controls the spacing exactly.
     */
    private fun text(s: String, sp: Float, color: Int, tf: Typeface = fReg) = TextView(this).apply {
        text = s; setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); setTextColor(color)
        typeface = tf; includeFontPadding = false
    }

    private fun icon(res: Int, color: Int, size: Int) = ImageView(this).apply {
        setImageResource(res); setColorFilter(color)
        layoutParams = LinearLayout.LayoutParams(dp(size), dp(size))
    }

    // Przycisk akcji — wypełniony lub z obrysem.
    private fun button(label: String, filled: Boolean, fg: Int = if (filled) Color.WHITE else skyDark,
                       stroke: Int = skyLine, onClick: () -> Unit) =
        text(label, 15f, fg, fSemi).apply {
            gravity = Gravity.CENTER; setPadding(dp(12), dp(13), dp(12), dp(13))
            background = if (filled) round(sky, 14) else round(Color.WHITE, 14, stroke)
            isClickable = true; setOnClickListener { onClick() }
        }

    // Pigułka akcji w kolorze c, z opcjonalną ikoną.
    private fun pill(label: String, c: Int, noFill: Boolean, icon: Int? = null, onClick: () -> Unit) =
        FrameLayout(this).apply {
            setPadding(dp(8), dp(6), dp(8), dp(6))
            minimumHeight = dp(44)
            // The filled variant layers the translucent tint over opaque white, so the pill keeps
            // a light solid look over the dimmed backdrop.
            background = if (noFill)
                round(Color.WHITE, 10, c)
            else
                LayerDrawable(arrayOf(
                    round(Color.WHITE, 10),
                    round(tint(c), 10, c)
                ))
            isClickable = true
            // The selector foreground provides the pressed-state feedback.
            foreground = getDrawable(android.R.drawable.list_selector_background)
            // The content spans the pill's width (-1 means MATCH_PARENT) and wraps its height (-2
            // means WRAP_CONTENT).
            addView(ButtonContent.build(this@NoticeActivity, label, c, fSemi, icon), FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
            setOnClickListener { onClick() }
        }

    private fun font(id: Int): Typeface = try { resources.getFont(id) } catch (_: Throwable) { Typeface.DEFAULT }

    private fun view(): View {
        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor("#26000000")) // półprzezroczyste tło
            // A tap on the dimmed area outside the card dismisses the notice without calling
            // NoticeNotify.
            setOnClickListener { this@NoticeActivity.finish() }
        }

        val card = LinearLayout(root.context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(14), dp(18), dp(14))
            background = round(Color.WHITE, 24, line)
            elevation = dp(12).toFloat()
            // Being clickable, the card consumes taps on itself, so they never reach the root's
            // finish listener.
            isClickable = true
        }

        // Nagłówek: niebieski kafel-dzwonek + etykieta + X (gdy zamykalne).
        val head = LinearLayout(card.context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        head.addView(FrameLayout(card.context).apply {
            background = round(appBlueSoft, 10)
            addView(icon(R.drawable.nr_bell, appBlue, 18), FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER))
        }, LinearLayout.LayoutParams(dp(34), dp(34)))
        // A missing or blank label falls back to the fixed default name.
        head.addView(text(data["label"]?.ifBlank { "Brightwell" } ?: "Brightwell", 13f, appBlue, fSemi).apply {
            setPadding(dp(10), 0, 0, 0)
        }, LinearLayout.LayoutParams(0, -2, 1f))
        // The X appears only when x is exactly "1".
        if (data["x"] == "1") {
            head.addView(FrameLayout(card.context).apply {
                isClickable = true; contentDescription = "Zamknij"
                // Reports the close with this notice's id before finishing, matching the "close"
                // action below.
                setOnClickListener { NoticeNotify.close(this@NoticeActivity, noticeId); finish() }
                addView(icon(R.drawable.nr_x, red, 22), FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER))
            }, LinearLayout.LayoutParams(dp(40), dp(40)))
        }
        card.addView(head, LinearLayout.LayoutParams(-1, -2))

        card.addView(text(data["title"] ?: "", 19f, ink, fBold).apply {
            setPadding(0, dp(12), 0, 0); setLineSpacing(0f, 1.15f)
        }, LinearLayout.LayoutParams(-1, -2))

        val body = data["body"] ?: ""
        if (body.isNotBlank()) card.addView(text(body, 14f, muted).apply {
            // Long bodies are cut at ten lines and end with an ellipsis.
            setPadding(0, dp(6), 0, 0); maxLines = 10; ellipsize = TextUtils.TruncateAt.END
            setLineSpacing(0f, 1.2f)
        }, LinearLayout.LayoutParams(-1, -2))

        // Podział akcji.
        card.addView(View(card.context).apply { setBackgroundColor(line) },
            LinearLayout.LayoutParams(-1, dp(1)).apply { topMargin = dp(14); bottomMargin = dp(14) })

        // Panel przełożenia.
        val snoozePanel = LinearLayout(card.context).apply {
            orientation = LinearLayout.VERTICAL; visibility = View.GONE
        }
        // The panel is attached only when snooze is "1". Otherwise a "snooze" action toggles a
        // detached view and nothing appears.
        if (data["snooze"] == "1") {
            // The negative values are markers resolved at tap time: -2 means this evening, -1
            // means tomorrow morning. Positive values are literal minutes.
            val opts = listOf("15 min" to 15, "1 godz." to 60, "3 godz." to 180,
                "Wieczorem" to -2, "Jutro rano" to -1)
            val row = LinearLayout(card.context).apply { orientation = LinearLayout.HORIZONTAL }
            opts.forEachIndexed { index, (label, mins) ->
                val tile = text(label, 11f, red, fSemi).apply {
                    gravity = Gravity.CENTER
                    minHeight = dp(34); maxLines = 1
                    setPadding(dp(2), 0, dp(2), 0)
                    background = round(Color.parseColor("#FEF2F2"), 10, red)
                    isClickable = true
                    setOnClickListener {
                        // Wybór → minuty od teraz (czas w strefie Europe/Warsaw).
                        val n = LocalDateTime.now(ZoneId.of("Europe/Warsaw"))
                        // Clock times are computed in Europe/Warsaw, whatever the device's time
                        // zone is.
                        val m = when (mins) {
                            -2 -> { var v = ChronoUnit.MINUTES.between(n, n.toLocalDate().atTime(19, 0)).toInt()
                                    // If 19:00 today is less than 15 minutes away or already past,
                                    // the target becomes 19:00 tomorrow, which is 2580 minutes
                                    // after today's midnight. Example at 18:50: v is 10, so v
                                    // becomes 2580 − 1130 = 1450 minutes.
                                    if (v < 15) v = 2580 - (n.hour * 60 + n.minute); v } // jutro 19:00
                            -1 -> ChronoUnit.MINUTES.between(n, n.toLocalDate().plusDays(1).atTime(8, 0)).toInt()
                            else -> mins
                        }
                        // The floor of one minute means NoticeNotify.snooze never receives zero or
                        // a negative delay.
                        NoticeNotify.snooze(this@NoticeActivity, data, m.coerceAtLeast(1))
                        finish()
                    }
                }
                // Both marker tiles get weight 1.45 and the three timed tiles weight 1, for a
                // total of 5.9. Each timed tile therefore takes about 17% of the row width.
                row.addView(tile, LinearLayout.LayoutParams(0, -2, if (mins < 0) 1.45f else 1f).apply {
                    // Spacing is added between tiles but not after the last one.
                    if (index < opts.size - 1) marginEnd = dp(5)
                })
            }
            snoozePanel.addView(row)
            card.addView(snoozePanel, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
        }

        // Kolory przycisków akcji (klucze c0..c2).
        val colors = mapOf("red" to red, "blue" to appBlue, "green" to Color.parseColor("#16A34A"))
        val row = LinearLayout(card.context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        // Keeps only slots with a non-blank b label, so gaps are allowed. With b0 and b2 set,
        // indices is [0, 2]: i is the position in the row and idx is the key suffix.
        val indices = (0..2).filter { (data["b$it"] ?: "").isNotBlank() }
        indices.forEachIndexed { i, idx ->
            val color = colors[data["c$idx"] ?: ""] ?: appBlue
            val label = data["b$idx"] ?: ""
            val btn = pill(label, color, false) {
                // Any k value other than snooze or close, including a missing one, is treated as a
                // press of slot idx.
                when (data["k$idx"]) {
                    "snooze" -> snoozePanel.visibility =
                        if (snoozePanel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                    "close" -> { NoticeNotify.close(this@NoticeActivity, noticeId); finish() }
                    else -> { NoticeNotify.press(this@NoticeActivity, data, idx); finish() }
                }
            }
            // A missing or non-numeric w gives weight 1, so buttons share the row equally by
            // default.
            val w = data["w$idx"]?.toFloatOrNull() ?: 1f
            row.addView(btn, LinearLayout.LayoutParams(0, -2, w).apply {
                if (i < indices.size - 1) marginEnd = dp(10)
            })
        }
        // The button row is attached only when at least one action exists.
        if (indices.isNotEmpty()) card.addView(row, LinearLayout.LayoutParams(-1, -2))
        // The card is anchored to the bottom, with 12dp side margins and 16dp below.
        root.addView(card, FrameLayout.LayoutParams(
            if (wide) dp(560) else FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            if (wide) Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL else Gravity.BOTTOM).apply { setMargins(dp(12),0,dp(12),dp(16)) })

        // Miękkie wjechanie karty.
        card.translationY = dp(40).toFloat(); card.alpha = 0f
        // The card starts 40dp lower and fully transparent, then rises and fades in over 260 ms.
        card.animate().translationY(0f).alpha(1f).setDuration(260)
            .setInterpolator(DecelerateInterpolator()).start()
        return root
    }
}
