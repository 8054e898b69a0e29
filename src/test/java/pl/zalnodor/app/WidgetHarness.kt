package pl.zalnodor.app

import android.appwidget.AppWidgetManager
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import pl.zalnodor.app.widget.ZalnodorWidget

/** Widgets placed and tapped as a launcher would, and read from what it draws. */
abstract class WidgetHarness : CrmTest() {
    val mgr: AppWidgetManager get() = AppWidgetManager.getInstance(app)

    /** Places a widget (paired with [token] unless null) and waits until its work is done. */
    fun place(token: String? = "zw_demo"): Int {
        token?.let { WidgetApi.saveToken(app, it) }
        shadowOf(mgr).setAlwaysRecreateViewsDuringUpdate(true)
        return shadowOf(mgr).createWidget(ZalnodorWidget::class.java, R.layout.widget_root).also { settle() }
    }

    fun view(id: Int): View = shadowOf(mgr).getViewFor(id)
    fun text(id: Int, viewId: Int) = view(id).findViewById<TextView>(viewId).text.toString()
    fun shown(id: Int, viewId: Int) = view(id).findViewById<View>(viewId).visibility == View.VISIBLE

    /** The agenda rows: the list is laid out so its rows are its children and their taps reach its template. */
    fun rows(id: Int): List<View> {
        val list = view(id).findViewById<ListView>(R.id.agenda_list)
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20000, MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Each row's main text: task title, section head, add or account row. */
    fun labels(id: Int) = rows(id).map { r ->
        listOf(R.id.title, R.id.head_label, R.id.wt, R.id.ft, R.id.g1t, R.id.note)
            .firstNotNullOf { r.findViewById<TextView>(it)?.text?.toString() }
    }

    fun row(id: Int, title: String) = rows(id).single { it.findViewById<TextView>(R.id.title)?.text == title }

    /** Texts of all TextViews with [viewId] under [v], in order. */
    fun texts(v: View, viewId: Int): List<String> = when {
        v.id == viewId && v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it), viewId) }
        else -> emptyList()
    }

    fun tap(v: View) {
        check(v.performClick()) { "nothing to tap" }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs [block] with the stand-in stopped, so what a tap draws before the server answers can be read. */
    fun <T> withCrmStopped(block: () -> T): T {
        fun signal(s: String) = check(ProcessBuilder("kill", "-$s", "${crm.pid}").start().waitFor() == 0)
        signal("STOP")
        try {
            return block()
        } finally {
            signal("CONT")
        }
    }
}
