/*
 * Places two widgets and opens WidgetConfigActivity for one of them. The test picks the light
 * look, turns off default transparency and sets 30%, then saves. It checks the activity's result
 * and that only that widget is drawn light. The other widget keeps the defaults: no tag and a
 * black tint with alpha 102 of 255. Without a widget id, the screen closes cancelled at once.
 */
package pl.zalnodor.app

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class WidgetConfigTest : WidgetHarness() {
    /**
     * The view tree is flattened once, and every later lookup searches this list.
     */
    private fun all(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    /**
     * Returns null when the top row's background has no tint set.
     */
    private fun tint(id: Int) = view(id).findViewById<View>(R.id.top_row).backgroundTintList?.defaultColor

    @Test
    fun lightLookWithTransparencyIsSavedAndDrawnForThatWidgetOnly() {
        val light = place()
        val dark = place()
        val screen = Robolectric.buildActivity(WidgetConfigActivity::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, light)).setup().get()
        val views = all(screen.window.decorView)
        views.filterIsInstance<TextView>().single { it.text == "Jasna tapeta" }.performClick()
        // The slider only takes effect once default transparency is switched off.
        views.filterIsInstance<CheckBox>().single().performClick() // off "Domyślna przezroczystość"
        views.filterIsInstance<SeekBar>().single().progress = 30
        assertTrue(views.filterIsInstance<TextView>().any { it.text == "Przezroczystość: 30%" })
        // Until Zapisz is pressed, the result stays RESULT_CANCELED, so backing out makes the
        // launcher drop the widget.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        views.filterIsInstance<Button>().single { it.text == "Zapisz" }.performClick()

        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // The result intent must carry the widget id back to the launcher.
        assertEquals(light, shadowOf(screen).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertEquals("light", view(light).tag)
        // The first child of every agenda row is tagged "light" as well as the root, so the whole
        // list is drawn in the light look.
        assertEquals(setOf<Any?>("light"), rows(light).map { (it as ViewGroup).getChildAt(0).tag }.toSet())
        // 30% transparency leaves 70% opacity: 255 × 0.7 = 178.5, stored as 178, over white.
        assertEquals(Color.argb(178, 255, 255, 255), tint(light))

        // The other widget is untouched, with no tag on the root or on any row.
        assertNull(view(dark).tag)
        assertEquals(setOf<Any?>(null), rows(dark).map { (it as ViewGroup).getChildAt(0).tag }.toSet())
        assertEquals(Color.argb(102, 0, 0, 0), tint(dark))
    }

    @Test
    fun withoutWidgetIdTheScreenClosesCancelled() {
        val screen = Robolectric.buildActivity(WidgetConfigActivity::class.java, Intent()).setup().get()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
    }
}
