package pl.zalnodor.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class RemindersTest : CrmTest() {
    private val nm get() = app.getSystemService(NotificationManager::class.java)

    @Test
    fun planSetsAlarmsThatShowAndRingUntilCheckedOff() {
        WidgetApi.saveToken(app, "zw_demo")
        // The state is fetched directly on the test thread; a reminder is then added to it by
        // hand.
        val state = WidgetApi.fetchState("zw_demo")
        // A reminder whose time has passed gets no alarm.
        state.getJSONObject("plan").getJSONArray("reminders")
            .put(JSONObject().put("id", "old").put("title", "Minęło").put("at", System.currentTimeMillis() - 1000))
        LocalReminders.schedule(app, state)
        assertEquals(2, alarms.scheduledAlarms.size)
        // The trigger times are kept so the test can later check that the surviving alarm keeps
        // its original time.
        val times = alarms.scheduledAlarms.map { it.triggerAtTime }

        alarms.scheduledAlarms.forEach { it.operation!!.send() }
        // Sending every operation stands in for the alarms firing. Idling the main looper lets the
        // resulting notifications be posted.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val important = nm.getActiveNotifications().single { it.id == NativeReminders.notifId("1841") }.notification
        assertEquals(NativeReminders.CH_ALARM, important.channelId)
        // FLAG_INSISTENT makes the sound repeat until the notification is cancelled or the shade
        // is opened.
        assertTrue(important.flags and Notification.FLAG_INSISTENT != 0)
        val normal = nm.getActiveNotifications().single { it.id == NativeReminders.notifId("1842") }.notification
        assertEquals(NativeReminders.CH_REMINDER, normal.channelId)
        // Without the overlay permission an alarm opens no window.
        assertNull(shadowOf(app).nextStartedActivity)

        // Checking the reminder off POSTs a done action for 1841 and removes its notification.
        important.actions.single { it.title == "Odhacz" }.actionIntent.send()
        waitUntil { crm.seen("POST /api/widget/action 200").isNotEmpty() }
        assertTrue(crm.seen("POST /api/widget/action 200").single().contains("\"op\":\"done\",\"id\":\"1841\""))
        assertTrue(nm.getActiveNotifications().none { it.id == NativeReminders.notifId("1841") })

        // The next snapshot lacks 1841 (done on the server): its alarm goes, 1842's stays at its time.
        settle()
        LocalReminders.schedule(app, WidgetApi.fetchState("zw_demo"))
        // Only one alarm remains, at the later of the two original times, which this test takes to
        // be 1842's.
        assertEquals(listOf(times.max()), alarms.scheduledAlarms.map { it.triggerAtTime })
    }

    @Test
    fun normalReminderFromAlarmOpensWindowWithOverlayPermission() {
        // Earlier activity starts are cleared so that nextStartedActivity returns the one this
        // reminder starts.
        shadowOf(app).clearNextStartedActivities()
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true)
        NativeReminders.show(app, NativeReminders.Rem("1842", "task", "Telefon", "10:00", "Oddzwoń", "normal"), false)
        val window = shadowOf(app).nextStartedActivity
        assertEquals(NoticeActivity::class.java.name, window.component?.className)
        // dataOf reads the reminder's fields back from the window's intent; the title must be
        // among them.
        assertEquals("Telefon", NoticeNotify.dataOf(window)["title"])
    }

    @Test
    fun checklistShowsSampleReminderAndOpensTheTwoChannels() {
        val a = Robolectric.buildActivity(NotifySetupActivity::class.java).setup().get()
        val buttons = mutableListOf<Button>()
        fun collect(v: View) {
            if (v is Button) buttons += v else if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(a.window.decorView)
        buttons.filter { it.text == "Zmień dzwonek" }.forEach { it.performClick() }
        // Each "Zmień dzwonek" button opens the settings of one notification channel. The order is
        // not fixed, so the ids are compared as a set, and both channels must already exist.
        val channels = listOf(shadowOf(a).nextStartedActivity, shadowOf(a).nextStartedActivity)
            .map { it.getStringExtra(Settings.EXTRA_CHANNEL_ID) }
        assertEquals(setOf("zalnodor_alarm_v2", "zalnodor_reminder_v1"), channels.toSet())
        channels.forEach { assertNotNull(nm.getNotificationChannel(it)) }

        buttons.single { it.text == "Sprawdź: pokaż przykładowe przypomnienie" }.performClick()
        // single() also proves that the sample is the only active notification.
        val sample = nm.getActiveNotifications().single().notification
        assertEquals(NativeReminders.CH_REMINDER, sample.channelId)
        assertEquals("Przykładowe przypomnienie", sample.extras.getString(Notification.EXTRA_TITLE))
        // From the app itself the window opens without the overlay permission.
        val window = shadowOf(a).nextStartedActivity ?: shadowOf(app).nextStartedActivity
        assertEquals(NoticeActivity::class.java.name, window.component?.className)
        // The copied intent must carry extras, because the window reads the reminder's data from
        // them.
        assertNotEquals(0, Intent(window).extras!!.size())
    }
}
