/*
 * App-widget configuration screen. It reads the widget id from the launching intent and shows that
 * widget's stored palette and transparency. Save writes them with saveLook, keeping the widget's
 * current background, redraws that one widget and returns RESULT_OK with the id. Every listener
 * goes through showValue, which keeps the label and the slider's enabled state in step with the
 * palette, checkbox and slider.
 */
package pl.zalnodor.app

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView

import pl.zalnodor.app.widget.WidgetStore
import pl.zalnodor.app.widget.ZalnodorWidget

/**
 * Konfiguracja widżetu: paleta pod jasną albo ciemną tapetę i przezroczystość tła sekcji
 * (0–100 albo domyślna), zapisane przez [WidgetStore.saveLook].
 */
class WidgetConfigActivity : Activity() {
    /**
     * Stays invalid until onCreate reads the extra; an invalid id ends the screen at once, with
     * the cancel result already set.
     */
    private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Leaving with back cancels the placement, as Android expects from a configure screen.
        setResult(RESULT_CANCELED)
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return }

        // Both values are read per widget id; a raw value outside 0..100 means no explicit choice,
        // and that checks the default box below.
        val light = WidgetStore.lightWallpaper(this, widgetId)
        val raw = WidgetStore.transparencyRaw(this, widgetId)
        val palette = RadioGroup(this).apply {
            // Ids 1 and 2 are set by hand, so checkedRadioButtonId can be compared with 2 to mean
            // the light palette.
            addView(RadioButton(context).apply { id = 1; text = "Ciemna tapeta" })
            addView(RadioButton(context).apply { id = 2; text = "Jasna tapeta" })
            check(if (light) 2 else 1)
        }
        val label = makeText("", 15f, Color.parseColor("#1E293B"))
        val seek = SeekBar(this).apply { max = 100 }
        val byDefault = CheckBox(this).apply { text = "Domyślna przezroczystość" }
        fun showValue() {
            val isLight = palette.checkedRadioButtonId == 2
            // With the default box checked, the label follows the palette now selected. Switching
            // to light shows the light default percentage while the slider stays where it was.
            val value = if (byDefault.isChecked) WidgetStore.defaultTransparency(isLight) else seek.progress
            label.text = "Przezroczystość: $value%"
            seek.isEnabled = !byDefault.isChecked
        }
        // Progress and the checkbox are set before the listeners are attached, so these
        // assignments don't call showValue; the explicit call below draws the first label.
        seek.progress = WidgetStore.transparency(this, widgetId, light)
        // For example, raw -1 checks the box and disables the slider, while raw 40 leaves it
        // unchecked with the slider at the stored transparency.
        byDefault.isChecked = raw !in 0..100
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar, p: Int, fromUser: Boolean) = showValue()
            override fun onStartTrackingTouch(s: SeekBar) {}
            override fun onStopTrackingTouch(s: SeekBar) {}
        })
        byDefault.setOnCheckedChangeListener { _, _ -> showValue() }
        palette.setOnCheckedChangeListener { _, _ -> showValue() }
        showValue()

        val save = Button(this).apply {
            text = "Zapisz"
            isAllCaps = false
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                cornerRadius = dp(12).toFloat()
                setColor(Color.parseColor("#1E293B"))
            }
            setOnClickListener {
                // -1 is written for the default choice, and on the next open that raw value checks
                // the box again; the background is passed through unchanged.
                WidgetStore.saveLook(this@WidgetConfigActivity, widgetId,
                    WidgetStore.background(this@WidgetConfigActivity, widgetId),
                    palette.checkedRadioButtonId == 2,
                    if (byDefault.isChecked) -1 else seek.progress)
                // Only this widget is redrawn, with the look just saved.
                ZalnodorWidget.render(this@WidgetConfigActivity,
                    AppWidgetManager.getInstance(this@WidgetConfigActivity), widgetId)
                setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
                finish()
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(dp(22), dp(28), dp(22), dp(28))
            addView(makeText("Wygląd widżetu", 22f, Color.parseColor("#1E293B"), bold = true))
            addView(palette)
            addView(label.apply { setPadding(0, dp(14), 0, 0) })
            addView(seek)
            addView(byDefault)
            addView(save, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(14) })
        })
    }

    /**
     * Converts dp to pixels with the display metrics and truncates the result.
     */
    private fun dp(v: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics,
    ).toInt()

    private fun makeText(text: String, sp: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        setTextColor(color)
        if (bold) typeface = Typeface.create("sans-serif", Typeface.BOLD)
    }
}
