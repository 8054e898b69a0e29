/*
 * Feeds CRM notice pushes through PushService and follows each one to what it leaves behind: the
 * notification and its channel, the buttons built from the b/k/u fields, the alarm a snooze sets,
 * and the activity a button or on-top window starts. Every notice uses id n1, so each test works
 * with a single notification slot. A pressed button is handled in the background, and the
 * notification disappearing is the sign that the handling has finished.
 */
package pl.zalnodor.app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** CRM notices, their window, buttons, snooze and its alarm. */
class PushNoticeTest : PushBase() {
    /**
     * The notification id is derived from the notice id, so a repeated push or a snoozed notice
     * that fires again replaces the same notification.
     */
    private val nid = NoticeNotify.notifId("n1")

    /**
     * Each button is given as bN (label), kN (kind) and uN (target). Extra pairs are appended
     * unchanged to the push data.
     */
    private fun notice(vararg buttons: Pair<String, String>) =
        push("id" to "n1", "label" to "Płatności", "title" to "Faktura do zapłaty", "body" to "1 845,00 zł", *buttons)

    /** Presses the notification's button [label] and waits until the receiver has finished. */
    private fun press(label: String) {
        action(notification(nid), label).actionIntent.send()
        // Each button kind pressed in these tests removes the notification, so its absence is used
        // as the completion signal.
        waitUntil { notification(nid) == null }
    }

    /** Minutes from now to the next alarm, rounded. */
    private fun alarmInMinutes() =
        Math.round((alarms.peekNextScheduledAlarm()!!.triggerAtTime - System.currentTimeMillis()) / 60_000.0)

    @Test
    fun noticeButtonSnoozesAndAlarmShowsItAgain() {
        notice("b0" to "Odłóż", "k0" to "snooze", "b1" to "Zadzwoń", "k1" to "tel", "u1" to "+48 600 100 200")
        val n = notification(nid)!!
        assertEquals(NoticeNotify.CH_NOTICE, n.channelId)
        assertEquals(listOf("Odłóż", "Zadzwoń"), labels(n))
        // Without the overlay permission, a notice only posts its notification and starts no
        // activity.
        assertNull(shadowOf(app).nextStartedActivity)

        press("Odłóż")
        // A snooze button with no "snooze" field in the push waits 60 minutes.
        assertEquals(60L, alarmInMinutes())
        val fire = alarms.peekNextScheduledAlarm()!!.operation!!
        assertEquals(NoticeNotify.ACTION_FIRE, shadowOf(fire).savedIntent.action)
        // Sending the alarm's PendingIntent by hand stands in for the alarm firing. The notice
        // must come back with the same two buttons.
        fire.send()
        waitUntil { notification(nid) != null }
        assertEquals(listOf("Odłóż", "Zadzwoń"), labels(notification(nid)))
    }

    @Test
    fun closeAndTelButtons() {
        notice("b0" to "OK", "k0" to "close", "b1" to "Zadzwoń", "k1" to "tel", "u1" to "+48 600 100 200")
        press("OK")
        assertNull(shadowOf(app).nextStartedActivity)
        // The notice is pushed again because pressing OK removed it.
        notice("b0" to "OK", "k0" to "close", "b1" to "Zadzwoń", "k1" to "tel", "u1" to "+48 600 100 200")
        press("Zadzwoń")
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The spaces in the number are dropped in the tel: URI. ACTION_DIAL only opens the dialer;
        // it does not place the call.
        assertEquals("tel:+48600100200", dial.dataString)
    }

    @Test
    fun postButtonReachesCrmAndFailureIsTold() {
        notice("b0" to "Zapłać", "k0" to "p", "u0" to "${crm.url}/api/notice/n1-pay",
            "b1" to "Zgłoś", "k1" to "p", "u1" to "${crm.url}/api/brak/n1")
        press("Zapłać")
        waitUntil { crm.seen("POST /api/notice/n1-pay 200").size == 1 }

        notice("b0" to "Zapłać", "k0" to "p", "u0" to "${crm.url}/api/notice/n1-pay",
            "b1" to "Zgłoś", "k1" to "p", "u1" to "${crm.url}/api/brak/n1")
        press("Zgłoś")
        // The failure shows up as a new notification titled with the button's label.
        waitUntil { titled("Nie udało się: Zgłoś") != null && crm.requests.size == 2 }
        assertEquals(1, crm.seen("POST /api/brak/n1 404").size)
        // Exactly two requests were made: the failed POST is not retried, and it opens nothing.
        assertEquals(2, crm.requests.size)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun openButtonShowsUrlInApp() {
        // A button with only a URL and no kind opens that URL inside MainActivity.
        notice("b0" to "Zobacz", "u0" to "${crm.url}/finanse?p=7")
        press("Zobacz")
        val open = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertEquals("${crm.url}/finanse?p=7", open.dataString)
    }

    @Test
    fun onTopNoticeOpensWindowWhoseSnoozePanelSetsAlarm() {
        // With the overlay permission granted, the push opens NoticeActivity straight away. The
        // notification moves to the quiet channel while the window is showing.
        ShadowSettings.setCanDrawOverlays(true)
        notice("b0" to "Później", "k0" to "snooze", "snooze" to "1")
        val window = shadowOf(app).nextStartedActivity
        assertEquals(NoticeActivity::class.java.name, window.component?.className)
        assertEquals(NoticeNotify.CH_NOTICE_QUIET, notification(nid)!!.channelId)

        val a = Robolectric.buildActivity(NoticeActivity::class.java, window).setup().get()
        // Here, tapping the snooze button in the window opens a panel of durations. Picking 15 min
        // sets the alarm, closes the window and removes the notification.
        a.tap("Później")
        a.tap("15 min")
        assertTrue(a.isFinishing)
        assertNull(notification(nid))
        assertEquals(15L, alarmInMinutes())
    }
}
