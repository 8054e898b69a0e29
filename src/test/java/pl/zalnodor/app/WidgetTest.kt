/*
 * Robolectric tests drive the home-screen widget end to end: each test places a widget, taps views
 * in its rendered layout, lets background work settle, then reads text, visibility and colours
 * back from the views. The crm object records every request as a "METHOD path status body" string,
 * so tests assert on what was sent as well as on what is drawn. Shared state lives in WidgetStore
 * and in the token saved through WidgetApi. A test that changes the token or the stored state has
 * to trigger a refresh or updateAll before the views show the change.
 */
package pl.zalnodor.app

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import pl.zalnodor.app.widget.WidgetStore
import pl.zalnodor.app.widget.ZalnodorWidget
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

class WidgetTest : WidgetHarness() {
    /**
     * Task titles the server's snapshot is expected to return; tests find rows by these labels and
     * compare list order against them.
     */
    private val meeting = "Spotkanie z Panią Kowalską w sprawie umowy"
    private val rent = "Przelew za czynsz biura"
    private val offer = "Przygotować ofertę dla Stolarni Nowak"
    private val vat = "Oddzwonić do księgowej w sprawie VAT"
    private val parcel = "Odebrać paczkę z paczkomatu"

    /** The app is as new as the stand-in's release, so no update badge takes the balance's place. */
    @Before
    fun upToDate() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 2
    }

    @Test
    fun pairedWidgetShowsSnapshotAndExpandsTags() {
        // place() pairs the widget by default, so the first draw already shows the snapshot;
        // passing token = null leaves it unpaired.
        val id = place()
        assertEquals("12 345,67 zł", text(id, R.id.balance))
        assertTrue(shown(id, R.id.btn_accounts))
        assertEquals("5", text(id, R.id.bell_count))
        assertEquals("7", text(id, R.id.mail_count))
        assertFalse(shown(id, R.id.message))
        assertEquals("DZIŚ · 3", text(id, R.id.agenda_today))
        // labels() returns header rows and task rows together in display order, so the overdue
        // header sits between today's tasks and the overdue ones.
        assertEquals(listOf(meeting, rent, offer, "ZALEGŁE · 2", vat, parcel), labels(id))
        val row = row(id, vat)
        // Only the first tags of a row appear inline, and the rest wait behind tags_more; rent has
        // no hidden tags, so its tags_more stays hidden.
        assertEquals(listOf("pilne", "telefon"), texts(row.findViewById(R.id.tags), R.id.chip_text))
        assertEquals(View.GONE, row.findViewById<View>(R.id.tags_all).visibility)
        assertEquals(View.GONE, row(id, rent).findViewById<View>(R.id.tags_more).visibility)

        // Each tap re-renders the widget, so the row is looked up again instead of reusing row; a
        // second tap on tags_more collapses the expanded list.
        tap(row.findViewById(R.id.tags_more))
        val open = row(id, vat).findViewById<View>(R.id.tags_all)
        assertEquals(View.VISIBLE, open.visibility)
        assertEquals(listOf("księgowość", "VAT", "grudzień"), texts(open, R.id.chip_text))
        tap(row(id, vat).findViewById(R.id.tags_more))
        assertEquals(View.GONE, row(id, vat).findViewById<View>(R.id.tags_all).visibility)
    }

    @Test
    fun bannersForUnpairedRejectedAndUnreachable() {
        val id = place(token = null)
        assertTrue(text(id, R.id.message).startsWith("Widget nie jest połączony."))
        assertFalse(shown(id, R.id.agenda))

        // A token the server rejects gets a 401, and the widget replaces its content with the
        // disconnected banner.
        WidgetApi.saveToken(app, "zw_revoked")
        tap(view(id).findViewById(R.id.refresh_box)); settle()
        assertTrue(crm.seen("GET /api/widget/state 401").isNotEmpty())
        assertTrue(text(id, R.id.message).startsWith("Widget został odłączony."))

        WidgetApi.saveToken(app, "zw_demo")
        // With the server closed and no data yet drawn, the widget shows the no-connection banner
        // and hides the agenda. Compare the offline case further down, where data is already on
        // screen.
        crm.close()
        tap(view(id).findViewById(R.id.refresh_box)); settle()
        assertTrue(text(id, R.id.message).startsWith("Brak połączenia z serwerem."))
        assertFalse(shown(id, R.id.agenda))
    }

    @Test
    fun refreshShowsSpinnerAtOnceThenWhatServerHasNowOrOfflineTime() {
        val id = place()
        WidgetApi.postAction("zw_demo", JSONObject().put("op", "done").put("id", "1843")) // done elsewhere
        // The assertions inside withCrmStopped read what the tap draws at once, before any server
        // answer is applied.
        withCrmStopped {
            tap(view(id).findViewById(R.id.refresh_box))
            assertTrue(shown(id, R.id.refresh_spin))
            assertFalse(shown(id, R.id.refresh))
            assertEquals("odświeżam…", text(id, R.id.status))
        }
        settle()
        // There are two state fetches, one from place() and one from this refresh. Task 1843
        // (offer) has left the list because it was marked done through the API beforehand.
        assertEquals(2, crm.seen("GET /api/widget/state 200").size)
        assertFalse(shown(id, R.id.refresh_spin))
        assertEquals(listOf(meeting, rent, "ZALEGŁE · 2", vat, parcel), labels(id))

        // Unreachable with data on screen: the data stays, with the time it is from.
        crm.close()
        tap(view(id).findViewById(R.id.refresh_box)); settle()
        // The expected stamp is formatted the same way from the stored fetchedAt, so it matches
        // the time of the last successful fetch whenever the test runs.
        val from = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(WidgetStore.status(app).fetchedAt))
        assertEquals("offline · $from", text(id, R.id.status))
        assertFalse(shown(id, R.id.message))
        assertEquals(listOf(meeting, rent, "ZALEGŁE · 2", vat, parcel), labels(id))
    }

    @Test
    fun checkOffIsGreyedAtOnceThenGoneOrBackOnFailure() {
        // This is the colour a checked-off row's title takes while its request is pending.
        val muted = 0xFFB4B8C4.toInt()
        val id = place()
        // Tasks 1841 and 1842 start with scheduled reminder alarms.
        assertEquals(listOf("1841", "1842"), alarmIds())
        withCrmStopped {
            tap(row(id, meeting).findViewById(R.id.check))
            val row = row(id, meeting)
            assertEquals(muted, row.findViewById<TextView>(R.id.title).currentTextColor)
            // While the request is pending the check has no click listener, so further taps on it
            // do nothing.
            assertFalse(row.findViewById<View>(R.id.check).hasOnClickListeners())
        }
        settle()
        assertTrue(crm.seen("POST /api/widget/action 200 {\"op\":\"done\",\"id\":\"1841\"}").isNotEmpty())
        assertEquals(listOf(rent, offer, "ZALEGŁE · 2", vat, parcel), labels(id))
        assertFalse(shown(id, R.id.status))
        assertEquals(listOf("1842"), alarmIds()) // its reminder no longer rings

        // Done elsewhere meanwhile: the server answers 404 to the widget's check-off.
        WidgetApi.postAction("zw_demo", JSONObject().put("op", "done").put("id", "1842"))
        // After the 404 the task stays in the list and the status shows the HTTP code. The row
        // also gets its click listener back, and its title loses the muted colour.
        tap(row(id, rent).findViewById(R.id.check)); settle()
        assertTrue(crm.seen("POST /api/widget/action 404").isNotEmpty())
        assertEquals("nie udało się: HTTP 404", text(id, R.id.status))
        assertTrue(shown(id, R.id.status))
        val row = row(id, rent)
        assertEquals(0xFFF4F4F6.toInt(), row.findViewById<TextView>(R.id.title).currentTextColor)
        assertTrue(row.findViewById<View>(R.id.check).hasOnClickListeners())

        // Ticks whose work ends at the same time each take their own id out of the pending set.
        val ids = (1..400).map { "t$it" }
        // The 400 ids are split into 8 threads of 50, and the latch releases them together so
        // their adds and removes interleave. Each thread removes only what it added, so any lost
        // update to the shared pending set leaves an id behind and fails the empty-set check.
        val start = CountDownLatch(1)
        ids.chunked(50).map { part ->
            thread { start.await(); part.forEach { WidgetStore.addPendingDone(app, it); WidgetStore.removePendingDone(app, it) } }
        }.also { start.countDown() }.forEach { it.join() }
        assertEquals(emptySet<String>(), WidgetStore.pendingDone(app))
    }

    /**
     * Each alarm's operation intent carries the reminder as JSON under EXTRA_REM. Sorting makes
     * the result independent of the order in which alarms were scheduled.
     */
    private fun alarmIds() = alarms.scheduledAlarms.map {
        JSONObject(shadowOf(it.operation).savedIntent.getStringExtra(ReminderReceiver.EXTRA_REM)!!).getString("id")
    }.sorted()

    @Test
    fun moveOverdueBringsOverdueTasksToToday() {
        val id = place()
        withCrmStopped {
            // firstNotNullOf takes the first row in the list that has a head_action view.
            tap(rows(id).firstNotNullOf { it.findViewById<View>(R.id.head_action) })
            assertEquals("przenoszę zaległe…", text(id, R.id.status))
        }
        settle()
        // After the move the overdue header is gone, vat shows 16:00, and today's count rises from
        // 3 to 5.
        assertEquals(listOf(meeting, rent, offer, vat, parcel), labels(id))
        assertEquals("16:00", row(id, vat).findViewById<TextView>(R.id.`when`).text)
        assertEquals("DZIŚ · 5", text(id, R.id.agenda_today))
        assertFalse(shown(id, R.id.status))
    }

    @Test
    fun mailPanelPollsMailAndToggles() {
        val id = place()
        tap(view(id).findViewById(R.id.mail_box))
        assertEquals("Poczta", text(id, R.id.panel_title))
        assertFalse(shown(id, R.id.agenda))
        val body = view(id).findViewById<ViewGroup>(R.id.panel_body)
        // The poll row is found by its label among the panel's children, so the test does not
        // depend on the row's position.
        val poll = (0 until body.childCount).map { body.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.pt).text == "Sprawdź pocztę teraz" }
        tap(poll.findViewById(R.id.prow)); settle()
        assertTrue(crm.seen("POST /api/widget/action 200 {\"op\":\"poll_mail\"}").isNotEmpty())
        // The mail count goes from 7 to 9 after the poll, and the panel stays open across the
        // re-render.
        assertEquals("9", text(id, R.id.mail_count))
        assertEquals("Poczta", text(id, R.id.panel_title))

        // A second tap on mail_box closes the panel and brings the agenda back.
        tap(view(id).findViewById(R.id.mail_box))
        assertFalse(shown(id, R.id.panel_area))
        assertTrue(shown(id, R.id.agenda))
    }

    @Test
    fun panelsAddListAndAccountsToggle() {
        val id = place()
        // Opening another nav panel replaces the open one. Tapping the open panel's nav item
        // again, or panel_close, closes it.
        tap(view(id).findViewById(R.id.nav_projects))
        assertEquals("Projekty", text(id, R.id.panel_title))
        tap(view(id).findViewById(R.id.nav_library))
        assertEquals("Biblioteka", text(id, R.id.panel_title))
        tap(view(id).findViewById(R.id.nav_library))
        assertFalse(shown(id, R.id.panel_area))
        tap(view(id).findViewById(R.id.nav_note))
        tap(view(id).findViewById(R.id.panel_close))
        assertFalse(shown(id, R.id.panel_area))

        // The task labels are kept so the list can be compared once the add list and accounts are
        // closed again.
        val tasks = labels(id)
        tap(view(id).findViewById(R.id.nav_agent))
        tap(view(id).findViewById(R.id.nav_add)) // + over an open panel opens the list
        assertFalse(shown(id, R.id.panel_area))
        assertEquals(listOf("Wydatek", "Notatka głosowa"), labels(id)) // the server's, for modules it has
        tap(view(id).findViewById(R.id.btn_accounts)) // accounts take the add list's place
        assertEquals(listOf("Konto firmowe PKO", "Gotówka", "Karta kredytowa", "Prognoza na koniec miesiąca"), labels(id))
        // A second tap on accounts returns to the tasks, not to the add list; two taps on nav_add
        // open the list and close it again.
        tap(view(id).findViewById(R.id.btn_accounts))
        assertEquals(tasks, labels(id))
        tap(view(id).findViewById(R.id.nav_add))
        tap(view(id).findViewById(R.id.nav_add))
        assertEquals(tasks, labels(id))
    }

    @Test
    fun notificationRowsReportTheirOwnItemAndHidingHidesOlderOnes() {
        val id = place()
        assertEquals("i jeszcze 3", text(id, R.id.notif_more))
        // Two rows with the same link as each other, the bell and "i jeszcze N".
        val state = WidgetStore.state(app)!!
        val items = state.getJSONObject("notifications").getJSONArray("items")
        // The first two items get the same link so the test can check that each row's tap carries
        // its own item id.
        for (i in 0..1) items.getJSONObject(i).put("link", "/asystent")
        WidgetStore.saveState(app, state)
        ZalnodorWidget.updateAll(app)
        // Each row tap starts an activity, and nextStartedActivity takes that intent off the
        // shadow's queue.
        val opened = (0..1).map {
            tap(view(id).findViewById<ViewGroup>(R.id.notif_list).getChildAt(it).findViewById(R.id.nrow))
            shadowOf(app).nextStartedActivity
        }
        assertEquals(listOf("m-5521", "r-318"), opened.map { it.getStringExtra(MainActivity.SEEN_ID) })
        // Launching MainActivity with the second row's intent makes it POST that item as seen;
        // after a refresh the bell count drops from 5 to 4.
        Robolectric.buildActivity(MainActivity::class.java, opened[1]).setup()
        waitUntil { crm.seen("POST /api/widget/action 200").isNotEmpty() }
        tap(view(id).findViewById(R.id.refresh_box)); settle()
        assertEquals("4", text(id, R.id.bell_count))

        val list = view(id).findViewById<ViewGroup>(R.id.notif_list)
        // Closing the second row also removes the rows after it, leaving one title, and the "i
        // jeszcze" line disappears.
        tap(list.getChildAt(1).findViewById(R.id.nclose))
        assertEquals(listOf("Faktura FV/12/2026 od Hurtowni Wisła · 08:12"), texts(view(id), R.id.ntitle))
        assertFalse(shown(id, R.id.notif_more))
    }

    @Test
    fun removingWidgetForgetsOnlyItsOwnStateAndLastOneStopsRefreshing() {
        val a = place()
        val b = place()
        for (w in listOf(a, b)) {
            // Both widgets get a non-default look and an open panel, so removing a can be checked
            // against b.
            WidgetStore.saveLook(app, w, WidgetStore.BG_NONE, true, 30)
            tap(view(w).findViewById(R.id.nav_projects))
        }
        val provider = ComponentName(app, ZalnodorWidget::class.java)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, a))
        // waitUntil polls until a's panel is cleared, and then a's other values read back as their
        // defaults (false, -1) while b keeps "projects" and 30.
        waitUntil { WidgetStore.panel(app, a) == null }
        assertFalse(WidgetStore.lightWallpaper(app, a))
        assertEquals(-1, WidgetStore.transparencyRaw(app, a))
        assertEquals("projects", WidgetStore.panel(app, b))
        assertEquals(30, WidgetStore.transparencyRaw(app, b))

        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider))
        // all() is true for an empty list, so this wait also ends if no periodic work was ever
        // enqueued under that name.
        waitUntil {
            WorkManager.getInstance(app).getWorkInfosForUniqueWork("zalnodor-widget-periodic").get()
                .all { it.state == WorkInfo.State.CANCELLED }
        }
    }
}
