/*
 * Shows a setup screen for the permissions that reminders depend on, and records in shared
 * preferences that the screen has been opened. On creation it also asks for the notification
 * permission at runtime on API 33 and later. Every resume rebuilds the whole list from live system
 * queries, so state changed in a settings screen shows up when the user comes back. Each
 * permission becomes a card whose colours, icon prefix and button depend on whether it is granted,
 * and each button opens the matching system settings page. Other code calls the companion's
 * shown() to learn whether the screen has ever been created.
 */
package pl.zalnodor.app

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.TypedValue
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat

/**
 * The only state held across calls is the container view; all displayed content is derived again
 * on each render.
 */
class NotifySetupActivity : Activity() {
    /**
     * Initialised in onCreate and cleared and refilled by render, so onCreate must run before the
     * first onResume uses it.
     */
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flag is written as soon as the screen is created, before any permission is granted,
        // so shown() turns true after a single visit even if the user leaves at once.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_SHOWN, true).apply()
        // Called before the channel shortcut rows are offered; those rows open channel settings by
        // the ids CH_ALARM and CH_REMINDER.
        NativeReminders.ensureChannels(this)
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // No result callback is handled for request code 1. The grant is read again by render
            // when the activity resumes.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(28), dp(22), dp(28))
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.WHITE)
            addView(list)
        })
    }

    /**
     * Rendering in onResume rather than onCreate lets the cards reflect permissions changed in any
     * settings page a row opened.
     */
    override fun onResume() {
        super.onResume()
        render()
    }

    /**
     * Converts density-independent pixels to pixels and truncates, e.g. 22 at density 2.0 gives
     * 44.
     */
    private fun dp(v: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics,
    ).toInt()

    private fun render() {
        // Without this clear, every resume would append a second copy of all rows.
        list.removeAllViews()
        val gold = ContextCompat.getColor(this, R.color.gold)

        list.addView(makeText("Powiadomienia Zalnodor", 22f, Color.parseColor("#1E293B"), bold = true))
        list.addView(makeText(
            "Ważne zadania dzwonią jak budzik, dopóki ich nie odhaczysz. " +
                "Pozostałe dają krótki dzwonek i okno na dole ekranu.",
            14f, Color.parseColor("#64748B"),
        ).apply { setPadding(0, dp(6), 0, dp(14)) })

        val nm = getSystemService(NotificationManager::class.java)
        // Each check counts as granted below the API level that introduced it: notifications below
        // 33, full-screen intents below 34 and exact alarms below 31.
        val notifOk = Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        val overlayOk = Settings.canDrawOverlays(this)
        val fullScreenOk = Build.VERSION.SDK_INT < 34 || nm.canUseFullScreenIntent()
        val alarmManager = getSystemService(AlarmManager::class.java)
        val exactOk = Build.VERSION.SDK_INT < 31 || alarmManager.canScheduleExactAlarms()

        makeRow(gold, notifOk,
            title = "Powiadomienia",
            body = "Bez tego telefon nie pokaże żadnego przypomnienia.",
            buttonText = "Włącz",
            intent = {
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            },
        )
        makeRow(gold, overlayOk,
            title = "Okna na wierzchu",
            body = "Okno przypomnienia pojawia się nad innymi aplikacjami (zwykłe — na dole ekranu).",
            buttonText = "Zezwól",
            intent = {
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName"),
                )
            },
        )
        makeRow(gold, fullScreenOk,
            title = "Alarm na zablokowanym ekranie",
            body = "Ważne zadanie otwiera okno na cały ekran także na blokadzie.",
            buttonText = "Zezwól",
            intent = {
                if (Build.VERSION.SDK_INT >= 34) {
                    Intent(
                        Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:$packageName"),
                    )
                } else {
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName"),
                    )
                }
            },
        )
        makeRow(gold, exactOk,
            title = "Dokładny czas",
            body = "Przypomnienie co do minuty, także bez internetu.",
            buttonText = "Zezwól",
            intent = {
                if (Build.VERSION.SDK_INT >= 31) {
                    Intent(
                        Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:$packageName"),
                    )
                } else {
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName"),
                    )
                }
            },
        )
        // Skróty do ustawień kanałów, gdzie można zmienić dźwięk.
        makeRow(gold, true,
            title = "Dzwonek ważnych zadań",
            body = "Długi dzwonek alarmu — możesz wybrać inny dźwięk.",
            buttonText = "Zmień dzwonek",
            intent = {
                Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, NativeReminders.CH_ALARM)
            },
        )
        // Both channel rows pass ok = true, yet they still get a button because makeRow always
        // shows buttons whose text starts with "Zmień".
        makeRow(gold, true,
            title = "Dzwonek pozostałych zadań",
            body = "Krótki dźwięk powiadomienia — możesz wybrać inny.",
            buttonText = "Zmień dzwonek",
            intent = {
                Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, NativeReminders.CH_REMINDER)
            },
        )

        // Test — odpalamy przykładowe przypomnienie, żeby użytkownik
        // sam zobaczył, jak ono wygląda.
        list.addView(Button(this).apply {
            text = "Sprawdź: pokaż przykładowe przypomnienie"
            isAllCaps = false
            setTextColor(Color.parseColor("#2563EB"))
            // Clearing the background drops the default button styling, so this button renders as
            // plain coloured text.
            background = null
            setOnClickListener {
                // This uses the same show entry point as real reminders. The current time in the
                // id makes each tap produce a distinct reminder, unless two taps fall in the same
                // millisecond.
                NativeReminders.show(this@NotifySetupActivity, NativeReminders.Rem(
                    "test:${System.currentTimeMillis()}", "test",
                    "Przykładowe przypomnienie",
                    "teraz",
                    "Tak wygląda zwykłe przypomnienie.",
                    "normal",
                ), true)
            }
        })

        list.addView(Button(this).apply {
            text = "Gotowe"
            isAllCaps = false
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                cornerRadius = dp(12).toFloat()
                setColor(Color.parseColor("#1E293B"))
            }
            // Only closes the screen; the shown flag was already stored in onCreate.
            setOnClickListener { finish() }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(8) }
        })
    }

    /**
     * Sizes are given in sp, so text scales with the user's font setting.
     */
    private fun makeText(
        text: String, sp: Float, color: Int, bold: Boolean = false,
    ) = TextView(this).apply {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        setTextColor(color)
        if (bold) typeface = Typeface.create("sans-serif", Typeface.BOLD)
    }

    /**
     * Builds one card and appends it to list. The ok flag picks the fill colour, the stroke colour
     * and the check or warning prefix of the title.
     */
    private fun makeRow(
        buttonColor: Int, ok: Boolean, title: String, body: String,
        buttonText: String, intent: () -> Intent,
    ) {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(14), dp(16), dp(14))
            background = GradientDrawable().apply {
                cornerRadius = dp(14).toFloat()
                setColor(if (ok) Color.parseColor("#F0FDF4") else Color.parseColor("#FFFBEB"))
                setStroke(dp(1), if (ok) Color.parseColor("#BBF7D0") else Color.parseColor("#FDE68A"))
            }
        }
        row.addView(makeText(
            (if (ok) "✅  " else "⚠️  ") + title, 16f, Color.parseColor("#1E293B"), bold = true,
        ))
        row.addView(makeText(body, 13f, Color.parseColor("#64748B"))
            .apply { setPadding(0, dp(4), 0, 0) })
        // Przyciski „Zmień…” są zawsze widoczne, pozostałe tylko gdy
        // brakuje uprawnienia.
        if (!ok || buttonText.startsWith("Zmień")) {
            // Visibility is decided by the label text. Renaming a "Zmień…" label changes when its
            // button appears.
            row.addView(Button(this).apply {
                text = buttonText
                isAllCaps = false
                setTextColor(Color.WHITE)
                background = GradientDrawable().apply {
                    cornerRadius = dp(10).toFloat()
                    setColor(buttonColor)
                }
                // Removing the state list animator drops the press elevation animation, so the
                // flat drawable is not lifted or shadowed.
                stateListAnimator = null
                setOnClickListener {
                    // The intent is built only at click time. Any failure to start it, such as no
                    // activity handling that settings action on the device, is swallowed, so the
                    // tap then does nothing.
                    try { startActivity(intent()) } catch (_: Throwable) {}
                }
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(10) })
        }
        list.addView(row, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = dp(10) })
    }

    companion object {
        private const val PREFS = "notify_setup"
        private const val KEY_SHOWN = "shown_v1"
        /**
         * Reads the same file and key that onCreate writes; it returns false until the screen has
         * been created once.
         */
        fun shown(ctx: Context) = ctx.getSharedPreferences(PREFS, MODE_PRIVATE)
            .getBoolean(KEY_SHOWN, false)
    }
}
