package pl.zalnodor.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Pushes as Firebase hands them over, and a look at what they leave on screen. */
abstract class PushBase : CrmTest() {
    val nm: NotificationManager get() = app.getSystemService(NotificationManager::class.java)

    fun push(vararg data: Pair<String, String>) {
        val b = Bundle()
        data.forEach { (k, v) -> b.putString(k, v) }
        Robolectric.buildService(PushService::class.java).create().get().onMessageReceived(RemoteMessage(b))
    }

    fun notification(nid: Int): Notification? = shadowOf(nm).getNotification(nid)

    /** The active notification titled [title] (with its id), if any. */
    fun titled(title: String) = nm.activeNotifications.firstOrNull {
        it.notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == title
    }

    fun labels(n: Notification?) = n?.actions.orEmpty().map { it.title.toString() }

    fun action(n: Notification?, label: String) = n!!.actions.first { it.title.toString() == label }

    /** Taps the view showing [text] (or the clickable one around it). */
    fun Activity.tap(text: String) {
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var v: View = find(window.decorView) ?: error("no \"$text\" on screen")
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }
}
