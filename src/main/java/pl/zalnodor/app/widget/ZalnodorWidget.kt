/*
 * Draws a home-screen widget as one RemoteViews tree built fresh on every render, with a top bar,
 * a notification list, a scrolling agenda list and a bottom navigation bar that opens module
 * panels. The JSON snapshot and the per-widget UI flags (open panel, Add list, accounts list,
 * expanded tags, pending check-offs) come from WidgetStore. Every tap arrives back in onReceive as
 * a broadcast. onReceive changes a flag in WidgetStore, re-renders, and for server work hands off
 * to RefreshWorker or ActionWorker. The agenda rows share one PendingIntent template; each row
 * supplies only fill-in extras, which onReceive routes by EXTRA_KIND.
 */
package pl.zalnodor.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import androidx.core.widget.RemoteViewsCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import pl.zalnodor.app.MainActivity
import pl.zalnodor.app.R
import pl.zalnodor.app.UpdateActivity
import pl.zalnodor.app.UpdateChecker

/**
 * Widget Zalnodor CRM: górny pasek (saldo, powiadomienia, poczta, aktualizacja),
 * przewijana agenda oraz nawigacja modułowa na dole z rozwijanymi panelami.
 * Każdy render składa widok z bieżącego stanu ([WidgetStore]).
 */
class ZalnodorWidget : AppWidgetProvider() {

    /**
     * Each widget is drawn first from whatever is already stored, so it shows content before any
     * network work starts.
     */
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        ids.forEach { render(ctx, mgr, it) }
        RefreshWorker.schedule(ctx)
        val status = WidgetStore.status(ctx)
        // Refreshes at once when the last fetch is more than 10 minutes old (600000 ms). If
        // fetchedAt is 0 because nothing was ever fetched, the difference is huge and a refresh
        // always starts.
        if (System.currentTimeMillis() - status.fetchedAt > 10 * 60_000L) {
            RefreshWorker.refreshNow(ctx)
        }
    }

    /**
     * A resize changes the max height and min width, and render reads both to set the scale, the
     * balance font size and the panel room. So a redraw is needed.
     */
    override fun onAppWidgetOptionsChanged(
        ctx: Context, mgr: AppWidgetManager, widgetId: Int, newOptions: Bundle
    ) {
        render(ctx, mgr, widgetId)
    }

    /**
     * Removes only the per-widget flags of the removed instances. The shared snapshot stays for
     * any widgets that remain.
     */
    override fun onDeleted(ctx: Context, ids: IntArray) {
        ids.forEach { WidgetStore.forget(ctx, it) }
    }

    /**
     * The platform calls onDisabled when the last instance is removed, so periodic refreshing
     * stops only when no widget is left.
     */
    override fun onDisabled(ctx: Context) {
        RefreshWorker.cancel(ctx)
    }

    /**
     * Every click PendingIntent built in the companion targets this receiver. Actions that are not
     * recognised fall through to super, which sends the standard widget broadcasts on to onUpdate,
     * onDeleted and the other callbacks.
     */
    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            // The refreshing flag is set and every widget is redrawn before the worker starts, so
            // the spinner replaces the refresh icon right away.
            ACTION_REFRESH -> {
                WidgetStore.setRefreshing(ctx, true)
                updateAll(ctx)
                RefreshWorker.refreshNow(ctx, true)
            }
            // A missing widget id (default 0) means the tap is ignored.
            ACTION_PANEL -> {
                val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
                val key = intent.getStringExtra(EXTRA_PANEL)
                if (widgetId != 0) {
                    // Toggle rule: tapping the panel that is already open, or sending no key (the
                    // close button), stores null. Example: panel "mail" is open, tap "mail", and
                    // the panel closes. Tap "projects" instead and it becomes the open panel.
                    val next = if (key == null || key == WidgetStore.panel(ctx, widgetId)) null else key
                    WidgetStore.setPanel(ctx, widgetId, next)
                    render(ctx, AppWidgetManager.getInstance(ctx), widgetId)
                }
            }
            // Flips the expanded state of the accounts list in the agenda for this widget only.
            ACTION_ACCOUNTS -> {
                val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
                if (widgetId != 0) {
                    val open = WidgetStore.accountsOpen(ctx, widgetId)
                    WidgetStore.setAccountsOpen(ctx, widgetId, !open)
                    // Accounts and the Add list take the same agenda area, so opening accounts
                    // (open was false) also closes Add.
                    if (!open) WidgetStore.setAddOpen(ctx, widgetId, false)
                    render(ctx, AppWidgetManager.getInstance(ctx), widgetId)
                }
            }
            // The + button always clears any open panel. It then toggles the Add list, but only
            // relative to what was actually visible.
            ACTION_ADD -> {
                val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
                if (widgetId != 0) {
                    val panelOpen = WidgetStore.panel(ctx, widgetId) != null
                    // If a panel was covering the agenda, Add counts as closed even when its flag
                    // is set, so the tap opens Add instead of closing it. Example: panel open and
                    // addOpen true gives open=false, and Add ends up true.
                    val open = !panelOpen && WidgetStore.addOpen(ctx, widgetId)
                    WidgetStore.setPanel(ctx, widgetId, null)
                    WidgetStore.setAddOpen(ctx, widgetId, !open)
                    if (!open) WidgetStore.setAccountsOpen(ctx, widgetId, false)
                    render(ctx, AppWidgetManager.getInstance(ctx), widgetId)
                }
            }
            // Fill-in extras from an agenda row are merged into the shared ACTION_ITEM template,
            // so EXTRA_KIND picks the row action.
            ACTION_ITEM -> when (intent.getStringExtra(EXTRA_KIND)) {
                // OPEN otwiera link w apce (i zamyka panel Dodaj), DONE = odhaczenie.
                KIND_OPEN -> intent.getStringExtra(EXTRA_URL)?.let { url ->
                    ctx.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url), ctx, MainActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                    // EXTRA_CLOSE_ADD holds a widget id and is put only on Add-list rows. Other
                    // open rows leave it at 0, so no flag changes and no redraw happens.
                    val widgetId = intent.getIntExtra(EXTRA_CLOSE_ADD, 0)
                    if (widgetId != 0) {
                        WidgetStore.setAddOpen(ctx, widgetId, false)
                        render(ctx, AppWidgetManager.getInstance(ctx), widgetId)
                    }
                }
                // A check-off tap on a task row goes through the same optimistic path as
                // ACTION_DONE.
                KIND_DONE -> intent.getStringExtra(EXTRA_ID)?.let { id ->
                    check(ctx, id)
                }
                // The status notice is shown on every widget before the worker starts, so the tap
                // has visible feedback while the server moves the overdue tasks.
                KIND_MOVE -> {
                    WidgetStore.setNotice(ctx, "przenoszę zaległe…")
                    updateAll(ctx)
                    ActionWorker.run(ctx, "move_overdue")
                }
                KIND_TAGS -> {
                    intent.getStringExtra(EXTRA_ID)?.let { id ->
                        WidgetStore.toggleTagsOpen(ctx, id)
                        updateAll(ctx)
                    }
                }
            }
            // Same check-off as the list fill-in, for intents that carry ACTION_DONE directly.
            ACTION_DONE -> intent.getStringExtra(EXTRA_ID)?.let { check(ctx, it) }
            ACTION_MOVE_OVERDUE -> {
                WidgetStore.setNotice(ctx, "przenoszę zaległe…")
                updateAll(ctx)
                ActionWorker.run(ctx, "move_overdue")
            }
            ACTION_POLL_MAIL -> {
                WidgetStore.setNotice(ctx, "sprawdzam pocztę…")
                updateAll(ctx)
                ActionWorker.run(ctx, "poll_mail")
            }
            // The notification's "at" value is stored as a cutoff. render then hides every item
            // whose "at" is not after it.
            ACTION_HIDE_NOTIF -> intent.getStringExtra(EXTRA_AT)?.let { at ->
                WidgetStore.hideNotifsUntil(ctx, at)
                updateAll(ctx)
            }
            else -> super.onReceive(ctx, intent)
        }
    }

    /** Optymistyczny check-off: oznacz wiersz lokalnie, potem na serwerze. */
    private fun check(ctx: Context, id: String) {
        // The id is recorded locally first, so the redraw shows the row as done before
        // ActionWorker reports back.
        WidgetStore.addPendingDone(ctx, id)
        updateAll(ctx)
        ActionWorker.run(ctx, "done", id)
    }

    /**
     * The colours used for one theme. render picks DARK or LIGHT for each widget according to its
     * light-wallpaper flag, and passes the set to every row builder.
     */
    class Palette(
        val text: Int, val muted: Int, val gold: Int, val red: Int,
        val green: Int, val purple: Int, val orange: Int, val money: Int,
    )

    companion object {
        /**
         * The action strings must match what onReceive tests. broadcast also takes the part after
         * the last dot as the host of the intent data.
         */
        const val ACTION_REFRESH = "pl.zalnodor.app.widget.REFRESH"
        const val ACTION_DONE = "pl.zalnodor.app.widget.DONE"
        const val ACTION_MOVE_OVERDUE = "pl.zalnodor.app.widget.MOVE_OVERDUE"
        const val ACTION_POLL_MAIL = "pl.zalnodor.app.widget.POLL_MAIL"
        const val ACTION_HIDE_NOTIF = "pl.zalnodor.app.widget.HIDE_NOTIF"
        const val ACTION_PANEL = "pl.zalnodor.app.widget.PANEL"
        const val ACTION_ADD = "pl.zalnodor.app.widget.ADD"
        const val ACTION_ACCOUNTS = "pl.zalnodor.app.widget.ACCOUNTS"
        /**
         * Key of the panel to toggle. When it is missing, ACTION_PANEL closes the panel.
         */
        const val EXTRA_PANEL = "panel"

        /**
         * The single action behind the agenda list template. The kind and id or url of each row
         * come from the fill-in extras below.
         */
        const val ACTION_ITEM = "pl.zalnodor.app.widget.ITEM"
        const val EXTRA_KIND = "kind"
        const val EXTRA_URL = "url"
        /**
         * Carries a widget id, not a flag. A non-zero value tells KIND_OPEN which widget should
         * have its Add list closed.
         */
        const val EXTRA_CLOSE_ADD = "close_add"
        const val KIND_OPEN = "open"
        const val KIND_DONE = "done"
        const val KIND_MOVE = "move"
        const val KIND_TAGS = "tags"
        const val EXTRA_ID = "id"
        const val EXTRA_AT = "at"

        // Wysokości sekcji (dp).
        private const val H_HEADER = 40
        private const val H_LINE = 20
        private const val H_NOTIF = 58
        private const val H_MESSAGE = 70
        private const val H_BAR = 66
        private const val H_LABEL = 30
        private const val H_ROW = 32
        private const val H_TOP = 46
        private const val H_PANEL_TILES = 86
        private const val H_PANEL_HEAD = 58
        private const val H_PANEL_ROW = 40
        private const val H_PAD = 22
        /**
         * Tasks with more than this many tags get an expand chevron. It is also how many chips
         * agendaItemsTask shows inline.
         */
        private const val TAGS_INLINE = 2     // tyle chipów w wierszu przed rozwinięciem

        // Klucze paneli nawigacji.
        private const val P_MAIL = "mail"
        private const val P_PROJECTS = "projects"
        private const val P_LIBRARY = "library"
        private const val P_NOTE = "note"
        private const val P_AGENT = "agent"

        /**
         * Used when the widget is not marked as on a light wallpaper, together with the non-light
         * layouts.
         */
        private val DARK = Palette(
            text = 0xFFF4F4F6.toInt(), muted = 0xFFB4B8C4.toInt(),
            gold = 0xFFD4AF37.toInt(), red = 0xFFF09595.toInt(),
            green = 0xFF5DCAA5.toInt(), purple = 0xFFA78BFA.toInt(),
            orange = 0xFFF5A524.toInt(), money = 0xFF2FC874.toInt(),
        )
        /**
         * Paired with the *_light layouts. Every builder checks the same light flag, so the
         * palette and the layouts always agree.
         */
        private val LIGHT = Palette(
            text = 0xFF1C1E24.toInt(), muted = 0xFF4F5461.toInt(),
            gold = 0xFFA8861E.toInt(), red = 0xFFC2413B.toInt(),
            green = 0xFF1F8A6A.toInt(), purple = 0xFF7C5CD6.toInt(),
            orange = 0xFFC26A0A.toInt(), money = 0xFF15803D.toInt(),
        )

        /** Tło chipa: kolor tagu wymieszany 50/50 z bielą; tekst kontrastowy. */
        private fun tagBg(c: Int): Int = Color.rgb(
            (Color.red(c) * 0.5 + 127.5).toInt(),
            (Color.green(c) * 0.5 + 127.5).toInt(),
            (Color.blue(c) * 0.5 + 127.5).toInt(),
        )

        /**
         * The text colour is chosen from the perceived brightness of the blended chip background,
         * using the 0.299/0.587/0.114 luma weights. Example: pure red blends to (255,127,127),
         * which gives about 0.648 and is above 0.62, so the dark text colour is used. A darker tag
         * falls under 0.62 and gets white text.
         */
        private fun tagFg(c: Int): Int {
            val bg = tagBg(c)
            // The brightness is divided by 255 so the 0.62 threshold works on a 0–1 scale.
            val lum = (0.299 * Color.red(bg) + 0.587 * Color.green(bg) + 0.114 * Color.blue(bg)) / 255
            return if (lum > 0.62) 0xFF1E293B.toInt() else 0xFFFFFFFF.toInt()
        }

        /**
         * Redraws every placed instance of this provider. Global changes such as notices, pending
         * check-offs and hidden notifications need it because they affect all widgets.
         */
        fun updateAll(ctx: Context) {
            val mgr = AppWidgetManager.getInstance(ctx)
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, ZalnodorWidget::class.java))
            ids.forEach { render(ctx, mgr, it) }
        }

        /**
         * Builds the whole view from scratch and sends it in one updateAppWidget call at the end.
         * No earlier state of the view carries over, so every visibility that can change must be
         * set on every render.
         */
        fun render(ctx: Context, mgr: AppWidgetManager, widgetId: Int) {
            // The light flag is stored per widget, so two instances can use different layouts and
            // palettes.
            val light = WidgetStore.lightWallpaper(ctx, widgetId)
            val pal = if (light) LIGHT else DARK
            val v = RemoteViews(
                ctx.packageName,
                if (light) R.layout.widget_root_light else R.layout.widget_root,
            )
            // Root bez tła — tło niosą sekcje (applyTransparency).
            v.setInt(
                R.id.root, "setBackgroundResource",
                R.drawable.w_bg_none,
            )
            // Przezroczystość: alfa tła sekcji per widżet (tint na drawable), tekst bez zmian.
            applyTransparency(v, light, WidgetStore.transparency(ctx, widgetId, light))

            // state is the cached server JSON and may be null before the first fetch. Every
            // section below handles null, mostly by hiding itself or by falling back to a banner.
            val state = WidgetStore.state(ctx)
            val status = WidgetStore.status(ctx)
            // Ścieżki z `state.links` są względne wobec `baseUrl`.
            val app = state?.optString("baseUrl")?.takeIf { it.isNotBlank() } ?: "https://crm.example"
            // A missing links object becomes an empty one, so each renderLink call falls back to
            // its built-in path.
            val links = state?.optJSONObject("links") ?: JSONObject()
            listOf(R.id.refresh, R.id.nav_projects_ic, R.id.nav_library_ic, R.id.nav_note_ic, R.id.nav_agent_ic)
                .forEach { v.setInt(it, "setColorFilter", pal.text) }
            v.setInt(R.id.bell, "setColorFilter", pal.gold)
            // Skala: maks. wysokość widżetu względem wysokości ekranu (dp) minus 150.
            // Przy skali < 0,6 lista powiadomień jest ukryta.
            val opts = mgr.getAppWidgetOptions(widgetId)
            val dm = ctx.resources.displayMetrics
            // The reference height is the screen height in dp minus 150. Example: an 800 dp tall
            // screen gives 650.
            val screenH = (dm.heightPixels / dm.density).toInt() - 150
            val availH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)
                .takeIf { it > 0 } ?: screenH
            // Example: with screenH 650, a max height of 350 dp gives scale ≈ 0.54, which is under
            // 0.6, so notifications are hidden. If the launcher reports no max height, availH
            // equals screenH and the scale is 1.
            val scale = availH.toFloat() / screenH

            // Spinner: w trakcie odświeżania zamiast ↻ pokazujemy refresh_spin.
            val message = WidgetStore.notice(ctx) ?: statusText(status)
            // The notice text from WidgetStore is shown as is, else statusText. A blank message
            // collapses the status view.
            v.setTextViewText(R.id.status, message)
            v.setViewVisibility(R.id.status, if (message.isBlank()) View.GONE else View.VISIBLE)
            // The refresh icon and refresh_spin are exact opposites, so exactly one of them is
            // visible.
            v.setViewVisibility(R.id.refresh, if (status.refreshing) View.GONE else View.VISIBLE)
            v.setViewVisibility(R.id.refresh_spin, if (status.refreshing) View.VISIBLE else View.GONE)
            // refreshIntent uses a fixed request code, so every widget shares one refresh
            // PendingIntent and a tap refreshes all of them.
            v.setOnClickPendingIntent(R.id.refresh_box, refreshIntent(ctx))

            val notifications = state?.optJSONObject("notifications")
            // A missing notifications object or count gives 0, which hides the badge.
            val unread = notifications?.optInt("unread") ?: 0
            v.setViewVisibility(R.id.bell_count, if (unread > 0) View.VISIBLE else View.GONE)
            // Counts over 99 are shown as "99+" to fit the badge. The text is set even when the
            // badge is hidden.
            v.setTextViewText(R.id.bell_count, if (unread > 99) "99+" else unread.toString())
            // The bell opens the "reports" link, or the fallback path when the link is missing.
            v.setOnClickPendingIntent(R.id.bell_box, openUrl(ctx, renderLink(app, links, "reports", "/asystent")))

            // Aktualizacja: nowsza wersja → plakietka otwierająca UpdateActivity.
            // Ukryta w trakcie odświeżania.
            val update = if (status.refreshing) null else UpdateChecker.available(ctx)
            // While refreshing, update stays null whatever UpdateChecker says, and that also
            // affects the accounts button below.
            v.setViewVisibility(R.id.update_badge, if (update != null) View.VISIBLE else View.GONE)
            // Przycisk kont tylko bez komunikatu i plakietki, przy włączonych finansach.
            val hasFinance = hasModule(state, "finanse")
            // The accounts button appears only when the status line is empty, no update badge is
            // shown and the finance module is enabled. These views use the same top-bar space.
            v.setViewVisibility(R.id.btn_accounts, if (message.isBlank() && update == null && hasFinance) View.VISIBLE else View.GONE)
            // The badge gets its label and click only when an update exists. Request code 91 keeps
            // this activity PendingIntent apart from the others.
            if (update != null) {
                v.setTextViewText(R.id.update_badge, "v${update.name} · aktualizuj")
                v.setOnClickPendingIntent(
                    R.id.update_badge,
                    PendingIntent.getActivity(
                        ctx, 91,
                        Intent(ctx, UpdateActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    ),
                )
            }

            // --- Baner (brak połączenia / danych) ---------------------------
            val banner = when {
                // Pairing errors are checked first and win even when a cached state exists. The
                // generic offline text appears only when there is no state at all.
                status.error == "unpaired" ->
                    "Widget nie jest połączony. Dotknij, aby otworzyć Ustawienia → Widget Android → „Połącz widget”."
                status.error == "unauthorized" ->
                    "Widget został odłączony. Dotknij i połącz go ponownie w Ustawienia → Widget Android."
                state == null && status.error != null ->
                    "Brak połączenia z serwerem. Dotknij ↻, aby spróbować ponownie."
                state == null -> "Wczytuję dane…"
                else -> null
            }
            // banner is null once state exists and there is no pairing error, and then the message
            // view is collapsed.
            v.setViewVisibility(R.id.message, if (banner != null) View.VISIBLE else View.GONE)
            if (banner != null) {
                v.setTextViewText(R.id.message, banner)
                v.setOnClickPendingIntent(
                    R.id.message,
                    openUrl(ctx, "https://crm.example/ustawienia"),
                )
            }

            // --- Saldo ------------------------------------------------------
            val finance = state?.optJSONObject("finance")
            // A blank or missing balanceText shows a dash with no currency. Otherwise " zł" is
            // appended, and that suffix counts toward the length used for the font size below.
            val balance = finance?.optString("balanceText").orEmpty().let {
                if (it.isBlank()) "—" else "$it zł"
            }
            v.setTextViewText(R.id.balance, balance)
            // Kolor salda wg balanceLevel: high → money, low → czerwony, reszta → złoty.
            val balanceColor = when (finance?.optString("balanceLevel")) {
                "high" -> pal.money
                "low" -> pal.red
                else -> pal.gold
            }
            // The same colour is used for the accounts chevron further down, so the two always
            // match.
            v.setTextColor(R.id.balance, balanceColor)
            // Rozmiar czcionki salda wg szerokości widżetu, mniejszy dla długich kwot.
            val minWidthDp = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
                .takeIf { it > 0 } ?: 360
            // The base size steps with the widget's min width in dp. A missing width counts as
            // 360. Example: 370 dp gives 14.5sp and 420 dp gives 17sp.
            val baseBal = when {
                minWidthDp >= 400 -> 17f
                minWidthDp >= 380 -> 16f
                minWidthDp >= 360 -> 14.5f
                else -> 13f
            }
            // Long balances shrink: up to 13 characters stay at the base size, 14–16 lose 2sp and
            // longer ones lose 4sp. Example: base 14.5 and "1 234 567,89 zł" (15 chars) gives
            // 12.5sp.
            val balanceLength = balance.length
            v.setTextViewTextSize(
                R.id.balance, TypedValue.COMPLEX_UNIT_SP,
                if (balanceLength > 13) baseBal - (if (balanceLength <= 16) 2f else 4f) else baseBal,
            )
            // Chevron przycisku kont pokazuje stan rozwinięcia listy kont w agendzie.
            val accountsOpen = WidgetStore.accountsOpen(ctx, widgetId)
            // The chevron points up while the accounts list replaces the tasks in the agenda.
            v.setImageViewResource(R.id.acc_chev, if (accountsOpen) R.drawable.ic_chevron_up else R.drawable.ic_chevron_down)
            v.setInt(R.id.acc_chev, "setColorFilter", balanceColor)
            // The key is the widget id, so broadcast gives each widget its own PendingIntent.
            // Without it, taps on one widget could carry another widget's id.
            v.setOnClickPendingIntent(R.id.btn_accounts, broadcast(ctx, ACTION_ACCOUNTS, widgetId.toString()) { it.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId) })
            // notif_list gets rows added below, so it is cleared first to avoid stacking
            // duplicates across renders.
            v.removeAllViews(R.id.notif_list)

            // --- Powiadomienia: maks. 2 wiersze, bez ukrytych (hideNotifsUntil) ---
            val notifItems = notifications?.optJSONArray("items") ?: JSONArray()
            // The cutoff is global. It comes from the "at" of the notification whose close button
            // was tapped.
            val hiddenUntil = WidgetStore.notifHiddenUntil(ctx)
            // Items are kept only when their "at" is greater than the cutoff, compared as strings.
            // With no cutoff, all items are kept.
            val visibleNotifs = (0 until notifItems.length()).map { notifItems.getJSONObject(it) }
                .filter { hiddenUntil == null || it.optString("at") > hiddenUntil }
            // Notifications show only when the widget is tall enough (scale ≥ 0.6) and at least
            // one item survives the cutoff.
            val showNotifs = scale >= 0.6f && visibleNotifs.isNotEmpty()
            v.setViewVisibility(R.id.notif_list, if (showNotifs) View.VISIBLE else View.GONE)
            // At most two rows are built. Each is added to notif_list as a side effect, and the
            // list is kept so it can be counted for the "more" line.
            val notifShown = if (showNotifs)
                visibleNotifs.take(2).map { item ->
                    val nv = RemoteViews(ctx.packageName, if (light) R.layout.w_notif_row_light else R.layout.w_notif_row)
                    // Any source other than "mail" gets the report icon in gold.
                    val mail = item.optString("source") == "mail"
                    // Ikona i kolor wg źródła: mail → fioletowy, reszta → raport, złoty.
                    nv.setImageViewResource(R.id.nicon, if (mail) R.drawable.ic_mail_opened else R.drawable.ic_report)
                    nv.setInt(R.id.nicon, "setColorFilter", if (mail) pal.purple else pal.gold)
                    // Tytuł + etykieta czasu w jednej linii.
                    val atLabel = item.optString("atLabel")
                    // Joins the title and time label with " · " only when the label is present, so
                    // no stray separator appears.
                    nv.setTextViewText(R.id.ntitle, item.optString("title") + if (atLabel.isNotBlank()) " · $atLabel" else "")
                    val sub = item.optString("subtitle")
                    nv.setTextViewText(R.id.nsub, sub)
                    nv.setViewVisibility(R.id.nsub, if (sub.isBlank()) View.GONE else View.VISIBLE)
                    // The row opens the item link under app and passes the source and id as the
                    // seen extras through openUrl. Because the request code comes from the URL and
                    // the seen item, each row keeps its own PendingIntent.
                    nv.setOnClickPendingIntent(R.id.nrow, openUrl(ctx, app + item.optString("link"), item.optString("source"), item.optString("id")))
                    nv.setInt(R.id.nclose, "setColorFilter", pal.red)
                    // The "at" value is both the broadcast key, which keeps each close button a
                    // separate PendingIntent, and the extra stored as the hide cutoff.
                    nv.setOnClickPendingIntent(R.id.nclose, broadcast(ctx, ACTION_HIDE_NOTIF, item.optString("at")) { it.putExtra(EXTRA_AT, item.optString("at")) })
                    v.addView(R.id.notif_list, nv)
                    nv
                } else emptyList()
            // Without a cutoff the server's unread total is the base. With one, only visible items
            // count. Example: unread 5 with two shown gives "i jeszcze 3". With a cutoff and three
            // visible items it gives 1.
            val notifMore = (if (hiddenUntil == null) unread else visibleNotifs.size) - notifShown.size
            v.setViewVisibility(R.id.notif_more, if (showNotifs && notifMore > 0) View.VISIBLE else View.GONE)
            if (showNotifs && notifMore > 0) {
                v.setTextViewText(R.id.notif_more, "i jeszcze $notifMore")
                v.setOnClickPendingIntent(R.id.notif_more, openUrl(ctx, renderLink(app, links, "reports", "/asystent")))
            }

            // --- Agenda: przewijana lista ----------------------------------------
            v.setViewVisibility(R.id.agenda, if (state != null) View.VISIBLE else View.GONE)
            // The agenda is filled only when state exists. Otherwise it was just hidden and the
            // banner explains why.
            if (state != null) {
                val agenda = state.optJSONObject("agenda")
                val todayCount = agenda?.optJSONArray("today")?.length() ?: 0
                v.setTextViewText(R.id.agenda_today, "DZIŚ · $todayCount")
                // The header count is the length of the "today" array, not counting overdue tasks.
                v.setOnClickPendingIntent(R.id.agenda_today, openUrl(ctx, renderLink(app, links, "agendaToday", "/?day=today")))
                val addOpen = WidgetStore.addOpen(ctx, widgetId)
                // The items are handed over directly as a RemoteCollectionItems object.
                // agendaItems decides among the Add, accounts and tasks modes.
                RemoteViewsCompat.setRemoteAdapter(
                    ctx, v, widgetId, R.id.agenda_list,
                    agendaItems(ctx, widgetId, addOpen, accountsOpen, state, light, pal,
                        app, links),
                )
                // A list row cannot carry its own PendingIntent. Each row's fill-in extras are
                // merged into this template, which must be mutable to accept them. Request code 77
                // keeps it apart from the other broadcasts.
                v.setPendingIntentTemplate(
                    R.id.agenda_list,
                    PendingIntent.getBroadcast(
                        ctx, 77, Intent(ctx, ZalnodorWidget::class.java).setAction(ACTION_ITEM),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                    ),
                )
            }

            // --- Nawigacja modułowa ------------------------------------------------
            // Licznik poczty: liczba maili do przejrzenia.
            val mailTile = state?.optJSONObject("panels")?.optJSONObject("mail")
            // The mail badge count comes from the mail panel data, with the same 99+ cap as the
            // bell.
            val toReview = mailTile?.optInt("toReview") ?: 0
            v.setViewVisibility(R.id.mail_count, if (toReview > 0) View.VISIBLE else View.GONE)
            v.setTextViewText(R.id.mail_count, if (toReview > 99) "99+" else toReview.toString())
            // Without state no panel can open, even when a key is stored, because the panel
            // contents need state.
            val panel = if (state != null) WidgetStore.panel(ctx, widgetId) else null
            val navItems = listOf(
                Triple(P_PROJECTS, R.id.nav_projects, Pair(R.id.nav_projects_ic, R.id.nav_projects_tx)),
                Triple(P_LIBRARY, R.id.nav_library, Pair(R.id.nav_library_ic, R.id.nav_library_tx)),
                Triple(P_NOTE, R.id.nav_note, Pair(R.id.nav_note_ic, R.id.nav_note_tx)),
                Triple(P_AGENT, R.id.nav_agent, Pair(R.id.nav_agent_ic, R.id.nav_agent_tx)),
            )
            // The notes panel depends on the library module. Any key not listed maps to "agenda".
            fun moduleFor(key: String) = when (key) {
                P_PROJECTS -> "projekty"; P_LIBRARY, P_NOTE -> "biblioteka"; P_AGENT -> "agent"; else -> "agenda"
            }
            // Each nav button is hidden when its module is off. An absent modules list keeps them
            // all visible (see hasModule).
            navItems.forEach { (key, btnId, iconAndLabel) ->
                v.setViewVisibility(btnId, if (hasModule(state, moduleFor(key))) View.VISIBLE else View.GONE) // moduł wyłączony → przycisk znika
                // Only the button whose key equals the open panel is styled active. When panel is
                // null, none are.
                val active = key == panel
                // Aktywny: tło, ikona i etykieta w złocie.
                v.setInt(btnId, "setBackgroundResource", if (active) R.drawable.w_nav_active else R.drawable.w_nav_idle)
                v.setInt(iconAndLabel.first, "setColorFilter", if (active) pal.gold else pal.text)
                v.setTextColor(iconAndLabel.second, if (active) pal.gold else pal.muted)
                v.setOnClickPendingIntent(btnId, panelIntent(ctx, widgetId, key))
            }
            // + : "aktywny" gdy lista Dodaj zastępuje agendę.
            val add = state != null && panel == null && WidgetStore.addOpen(ctx, widgetId)
            // The + button is active only when Add actually replaces the agenda: state exists, no
            // panel covers it, and the flag is set.
            v.setInt(R.id.nav_add, "setBackgroundResource", if (add) R.drawable.w_nav_active else R.drawable.w_nav_idle)
            v.setInt(R.id.nav_add_ic, "setColorFilter", pal.gold)
            v.setTextColor(R.id.nav_add_tx, pal.gold)
            v.setOnClickPendingIntent(R.id.nav_add, broadcast(ctx, ACTION_ADD, widgetId.toString()) { it.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId) })
            // Ikona poczty w górnym pasku — tap otwiera panel poczty.
            v.setInt(R.id.top_mail, "setColorFilter", pal.gold)
            // The top-bar mail icon opens the mail panel, which has no bottom nav button.
            v.setOnClickPendingIntent(R.id.mail_box, panelIntent(ctx, widgetId, P_MAIL))
            v.setViewVisibility(R.id.mail_box, if (hasModule(state, "poczta")) View.VISIBLE else View.GONE)

            // --- Panel modułu (nad nawigacją) -----------------------------------------
            v.setViewVisibility(R.id.panel_area, if (panel != null) View.VISIBLE else View.GONE)
            // Cleared every render because buildPanel appends rows to panel_body.
            v.removeAllViews(R.id.panel_body)
            // Otwarty panel zastępuje powiadomienia i agendę.
            if (panel != null) listOf(R.id.notif_list, R.id.notif_more, R.id.agenda)
                .forEach { v.setViewVisibility(it, View.GONE) }
            // Hiding the sections above must come after their own visibility was set, or those
            // settings would reveal them again.
            if (panel != null && state != null) {
                v.setInt(R.id.panel_close, "setColorFilter", pal.red)
                v.setOnClickPendingIntent(R.id.panel_close, panelIntent(ctx, widgetId, null))
                // The panel gets the widget height minus 192 dp. Only the projects panel uses this
                // to cap its rows.
                buildPanel(ctx, v, panel, state, light, pal, app, links, availH - 192)
            }

            // Pushes the complete view, replacing whatever this widget showed before.
            mgr.updateAppWidget(widgetId, v)
        }

        /** Link z `links` (ścieżka względna wobec `app`); pusty/brak → fallback. */
        private fun renderLink(app: String, links: JSONObject, key: String, fallback: String): String =
            app + (links.optString(key)?.takeIf { it.isNotBlank() } ?: fallback)

        /** Elementy przewijanej agendy: lista Dodaj (`addOpen`), konta i siatka
         *  finansów (`finOpen`) albo zadania na dziś i zaległe z akcją "przenieś". */
        private fun agendaItems(
            ctx: Context, widgetId: Int, addOpen: Boolean, finOpen: Boolean,
            state: JSONObject, light: Boolean, pal: Palette, app: String, links: JSONObject,
        ): RemoteViewsCompat.RemoteCollectionItems {
            // A missing agenda object or arrays behave like empty ones. The tasks branch then
            // shows only the "no tasks today" note.
            val agenda = state.optJSONObject("agenda") ?: JSONObject()
            val today = agenda.optJSONArray("today") ?: JSONArray()
            val overdue = agenda.optJSONArray("overdue") ?: JSONArray()
            // Stable ids let the list keep row identity across updates. The id ranges used below
            // keep the row kinds apart: 100+ for Add rows, 200+ for accounts, 300 for the grid, 3
            // and 5 for the note and header, and even hash values for tasks.
            val b = RemoteViewsCompat.RemoteCollectionItems.Builder()
                .setHasStableIds(true).setViewTypeCount(7)
            // The three modes are exclusive and checked in order: Add, then the accounts view,
            // then tasks. An open Add list hides accounts even when finOpen is set.
            if (addOpen) {
                // Dodaj zastępuje listę. Opcje z `addOptions` (ikona wg klucza, brak → ic_plus);
                // bez `addOptions` zestaw domyślny. Pozycje wyłączonych modułów pomijane.
                val iconFor = mapOf(
                    "wallet" to R.drawable.ic_wallet, "check_circle" to R.drawable.ic_check_circle,
                    "projects" to R.drawable.ic_projects, "agent" to R.drawable.ic_agent,
                    "doc" to R.drawable.ic_doc, "link" to R.drawable.ic_link,
                    "notes" to R.drawable.ic_notes, "mic" to R.drawable.ic_mic,
                    "mail" to R.drawable.ic_mail, "library" to R.drawable.ic_library,
                    "folder" to R.drawable.ic_folder,
                )
                // When the server sends addOptions, only those are used. The built-in list below
                // is used only when the key is absent.
                val opts = state.optJSONArray("addOptions")
                // Entries that are not objects or have a blank url are dropped, so a bad entry
                // never makes a dead row.
                val rows = opts?.let { o -> (0 until o.length()).mapNotNull { i ->
                    val obj = o.optJSONObject(i) ?: return@mapNotNull null
                    val url = obj.optString("url")?.takeIf { u -> u.isNotBlank() } ?: return@mapNotNull null
                    // Absolute URLs are kept as they are. Anything else is treated as a path under
                    // app.
                    val full = if (url.startsWith("http")) url else app + url
                    // Each row is paired with its module key for the filter below. A missing
                    // module gives "", which passes only when no modules list exists.
                    obj.optString("module") to Triple(
                        iconFor[obj.optString("icon")] ?: R.drawable.ic_plus,
                        obj.optString("title") to obj.optString("sub"), full,
                    )
                } } ?: listOf(
                    "finanse" to Triple(R.drawable.ic_wallet, "Transakcja" to "wydatek lub przychód", renderLink(app, links, "addEntry", "/finanse?addExpense=1")),
                    "agenda" to Triple(R.drawable.ic_check_circle, "Zadanie" to "nowe zadanie w agendzie", renderLink(app, links, "newTask", "/?newtask=1")),
                    "projekty" to Triple(R.drawable.ic_projects, "Projekt" to "nowy projekt", renderLink(app, links, "addProject", "/projekty?add=project")),
                    "finanse" to Triple(R.drawable.ic_agent, "Kontrahent" to "nowy klient firmy", renderLink(app, links, "addClient", "/meta-studio?add=client")),
                    "biblioteka" to Triple(R.drawable.ic_doc, "Plik" to "do Biblioteki", renderLink(app, links, "addLibraryFile", "/biblioteka?add=file")),
                    "biblioteka" to Triple(R.drawable.ic_link, "Link" to "do Biblioteki", renderLink(app, links, "libraryAddLink", "/biblioteka?add=link")),
                )
                // The index counts rows left after the module filter, so the ids run 100, 101,
                // 102… without gaps.
                rows.filter { hasModule(state, it.first) }.forEachIndexed { idx, (_, row) ->
                    val v = RemoteViews(
                        ctx.packageName,
                        if (light) R.layout.w_add_row_light else R.layout.w_add_row,
                    )
                    v.setImageViewResource(R.id.wi, row.first)
                    v.setInt(R.id.wi, "setColorFilter", pal.gold)
                    v.setTextViewText(R.id.wt, row.second.first)
                    v.setTextViewText(R.id.ws, row.second.second)
                    v.setInt(R.id.wc, "setColorFilter", pal.muted)
                    // Adds the widget id as EXTRA_CLOSE_ADD so the KIND_OPEN handler closes this
                    // widget's Add list after opening the link.
                    v.setOnClickFillInIntent(R.id.wide, agendaItemsOpenFill(row.third).putExtra(EXTRA_CLOSE_ADD, widgetId))
                    // In the Add mode the builder returns here, so no tasks or accounts are added.
                    b.addItem(100L + idx, v)
                }
                return b.build()
            }
            // The "{id}" in the task template is replaced by each task's id in agendaItemsTask.
            val task = links.optString("task")?.takeIf { it.isNotBlank() } ?: "/?task={id}"
            // Id odhaczone lokalnie, jeszcze przed potwierdzeniem serwera.
            val done = WidgetStore.pendingDone(ctx)
            // Ids of tasks whose tag list is expanded. This set is global, not per widget.
            val tagsOpen = WidgetStore.tagsOpen(ctx)
            val finance = state.optJSONObject("finance")
            // The accounts view needs a finance object. If finOpen is true but finance is missing,
            // the tasks are shown instead.
            if (finOpen && finance != null) {
                // Rozwinięte konta: wiersze kont, pod nimi siatka statystyk miesiąca.
                val finRoute = renderLink(app, links, "finance", "/finanse")
                // Each account link replaces "{id}" in this template and is prefixed with app.
                val accTpl = links.optString("account")?.takeIf { it.isNotBlank() }
                    ?: "/finanse?account={id}"
                val accs = finance.optJSONArray("accounts") ?: JSONArray()
                for (i in 0 until accs.length()) {
                    val a = accs.getJSONObject(i)
                    // Auxiliary accounts get a subtitle and muted title and value, unless the
                    // balance is negative. Red for a negative balance takes precedence over the
                    // muted colour.
                    val aux = a.optBoolean("auxiliary")
                    // The loop index becomes the row id, and agendaItemsAccountRow offsets it by
                    // 200.
                    agendaItemsAccountRow(
                        pal, ctx, light, b, i.toLong(),
                        if (a.optString("kind") == "cash") R.drawable.ic_cash else R.drawable.ic_bank,
                        pal.gold, a.optString("name"), if (aux) "konto pomocnicze · poza budżetem" else "",
                        a.optString("balanceText"),
                        if (a.optBoolean("negative")) pal.red else if (aux) pal.muted else pal.text,
                        app + accTpl.replace("{id}", a.optString("id")),
                        if (aux) pal.muted else pal.text,
                    )
                }
                // The grid row follows the account rows, with one fixed id (300), and opens the
                // finance route.
                val grid = RemoteViews(
                    ctx.packageName,
                    if (light) R.layout.w_fin_grid_light else R.layout.w_fin_grid,
                )
                // Prognoza (w zł, gdy jest wartość) + bilans, przychody i wydatki miesiąca.
                agendaItemsGridCell(grid, pal, R.id.g1t, R.id.g1v,
                    finance.optString("forecastLabel").ifBlank { "Prognoza" },
                    agendaItemsTxt(finance, "forecastText").let { if (it == "—") it else "$it zł" },
                    pal.gold)
                // Tekst płatności pod prognozą; ukryty, gdy pusty.
                val paymentsText = finance.optString("paymentsText")
                // The payments text is placed under the forecast cell.
                grid.setTextViewText(R.id.g1s, paymentsText)
                grid.setTextColor(R.id.g1s, pal.muted)
                grid.setViewVisibility(R.id.g1s, if (paymentsText.isBlank()) View.GONE else View.VISIBLE)
                // The month balance is green unless monthNegative is true, in which case it is
                // red.
                agendaItemsGridCell(grid, pal, R.id.g2t, R.id.g2v, "Bilans miesiąca",
                    agendaItemsTxt(finance, "monthChangeValueText"),
                    if (finance.optBoolean("monthNegative")) pal.red else pal.green)
                agendaItemsGridCell(grid, pal, R.id.g3t, R.id.g3v, "Przychody (mies.)",
                    agendaItemsTxt(finance, "monthIncomeText"), pal.green)
                agendaItemsGridCell(grid, pal, R.id.g4t, R.id.g4v, "Wydatki (mies.)",
                    agendaItemsTxt(finance, "monthExpenseText"), pal.red)
                // The whole grid is one tap target. Its cells have no clicks of their own.
                grid.setOnClickFillInIntent(R.id.fgrid, agendaItemsOpenFill(finRoute))
                // The builder returns here, so tasks are not shown while accounts are expanded.
                b.addItem(300L, grid)
                return b.build()
            }
            // Only the first of today's tasks is marked first, so its separator is made invisible.
            // Overdue rows never pass first.
            for (i in 0 until today.length()) {
                agendaItemsTask(ctx, light, pal, tagsOpen, done, app, task, b, today.getJSONObject(i), false, i == 0)
            }
            // The placeholder note is added only when there are no tasks for today. Overdue tasks
            // may still follow it.
            if (today.length() == 0) {
                val n = RemoteViews(ctx.packageName,
                    if (light) R.layout.w_list_note_light else R.layout.w_list_note)
                n.setTextViewText(R.id.note, "Brak zadań na dziś")
                n.setTextColor(R.id.note, pal.muted)
                // Id 3 is odd, so it cannot clash with task ids, which are always even.
                b.addItem(3L, n)
            }
            // Sekcja zaległych na dnie: nagłówek z akcją "przenieś" + wiersze.
            if (overdue.length() > 0) {
                // Tapping "przenieś na dziś" sends KIND_MOVE with no id, and onReceive starts the
                // move_overdue job.
                agendaItemsHead(ctx, light, b, 5L, "ZALEGŁE · ${overdue.length()}", pal.red, "przenieś na dziś", pal.muted, Intent().putExtra(EXTRA_KIND, KIND_MOVE))
                for (i in 0 until overdue.length()) {
                    agendaItemsTask(ctx, light, pal, tagsOpen, done, app, task, b, overdue.getJSONObject(i), true)
                }
            }
            return b.build()
        }

        /**
         * Fill-in extras for every "open this URL" row. onReceive starts MainActivity with the
         * URL.
         */
        private fun agendaItemsOpenFill(url: String): Intent = Intent().putExtra(EXTRA_KIND, KIND_OPEN).putExtra(EXTRA_URL, url)

        /** Wiersz nagłówka sekcji z akcją (fill-intent do szablonu listy). */
        private fun agendaItemsHead(
            ctx: Context, light: Boolean, b: RemoteViewsCompat.RemoteCollectionItems.Builder, id: Long,
            label: String, labelColor: Int, action: String, actionColor: Int, fill: Intent,
        ) {
            // Header rows use the same light or dark layout choice as the other rows.
            val v = RemoteViews(ctx.packageName, if (light) R.layout.w_list_head_light else R.layout.w_list_head)
            v.setTextViewText(R.id.head_label, label)
            v.setTextColor(R.id.head_label, labelColor)
            v.setTextViewText(R.id.head_action, action)
            v.setTextColor(R.id.head_action, actionColor)
            // Only the action text is clickable. The label is not.
            v.setOnClickFillInIntent(R.id.head_action, fill)
            b.addItem(id, v)
        }

        /** Wiersz zadania: ✓ (tap = odhacz), tytuł wyszarzony po odhaczeniu,
         *  pasek w kolorze `color` zadania, tagi jako chipy z rozwinięciem.
         *  Tap reszty wiersza otwiera zadanie. */
        private fun agendaItemsTask(
            ctx: Context, light: Boolean, pal: Palette, tagsOpen: Set<String>,
            done: Set<String>, app: String, task: String,
            b: RemoteViewsCompat.RemoteCollectionItems.Builder, t: JSONObject,
            overdue: Boolean, first: Boolean = false,
        ) {
            // Fills one task row. Ticking, the tags chevron and the row itself each send their own
            // fill-in extras into the shared template.
            val v = RemoteViews(ctx.packageName, if (light) R.layout.w_task_row_light else R.layout.w_task_row)
            val id = t.optString("id")
            v.setTextViewText(R.id.`when`, t.optString("when"))
            v.setTextColor(R.id.`when`, if (overdue) pal.red else pal.gold)
            v.setTextViewText(R.id.title, t.optString("title"))
            // An unparsable or missing colour falls back to gold. The same colour drives the side
            // bar and the calendar name.
            val taskColor = runCatching { Color.parseColor(t.optString("color")) }.getOrDefault(pal.gold)
            v.setInt(R.id.bar, "setBackgroundColor", taskColor)
            // Nazwa kalendarza w kolorze zadania.
            val cal = t.optString("calendar").takeIf { it.isNotBlank() && it != "null" }.orEmpty()
            // Empty, or the literal text "null", shows nothing. The view is left visible even when
            // empty.
            v.setTextViewText(R.id.cal, cal)
            v.setTextColor(R.id.cal, taskColor)
            // Notatka w drugiej linii; brak → schowana.
            val note = t.optString("note").takeIf { it.isNotBlank() && it != "null" }.orEmpty()
            // Blank text or "null" hides the note line completely.
            v.setTextViewText(R.id.note, note)
            v.setTextColor(R.id.note, pal.muted)
            v.setViewVisibility(R.id.note, if (note.isBlank()) View.GONE else View.VISIBLE)
            // Tagi z nazwą; kolor niepoprawny → szary.
            val tags = (0 until (t.optJSONArray("tags") ?: JSONArray()).length()).mapNotNull { ti ->
                val tag = t.optJSONArray("tags")?.optJSONObject(ti) ?: return@mapNotNull null
                // Tags with a blank name are dropped. An invalid colour falls back to a fixed
                // grey.
                tag.optString("name").takeIf { n -> n.isNotBlank() }?.let {
                    // The tag array is looked up again for each index. An index with no object is
                    // skipped.
                    it to (runCatching { Color.parseColor(tag.optString("color")) }
                        .getOrDefault(Color.parseColor("#64748B")))
                }
            }
            // Builds one chip, using the tag colour blended with white for the background and
            // tagFg for the text.
            fun chip(name: String, color: Int) = RemoteViews(ctx.packageName, R.layout.w_tag_chip).apply {
                setTextViewText(R.id.chip_text, name)
                // API 31+: tło przez tint, starsze: kolor tła wprost.
                if (Build.VERSION.SDK_INT >= 31) {
                    // On API 31+ the background is tinted, which keeps the chip drawable's shape.
                    // Older versions replace the background with a flat colour.
                    setColorStateList(R.id.chip_text, "setBackgroundTintList",
                        ColorStateList.valueOf(tagBg(color)))
                } else setInt(R.id.chip_text, "setBackgroundColor", tagBg(color))
                setTextColor(R.id.chip_text, tagFg(color))
            }
            v.removeAllViews(R.id.tags)
            v.removeAllViews(R.id.tags_all)
            // Both containers are cleared first, because chips are appended. At most two chips
            // show inline.
            tags.take(TAGS_INLINE).forEach { (n, c) -> v.addView(R.id.tags, chip(n, c)) }
            v.setViewVisibility(R.id.tags, if (tags.isNotEmpty()) View.VISIBLE else View.GONE)
            // Chevron przy >2 tagach: w dół = zwinięte, w górę = rozwinięte.
            val hasMore = tags.size > TAGS_INLINE
            // The expanded state counts only when there is something to expand. A stale id in
            // tagsOpen does nothing for a task with two tags or fewer.
            val open = hasMore && tagsOpen.contains(id)
            // Example: 7 tags show 2 inline and a chevron. Once expanded, the other 5 are laid out
            // in lines of 3 and 2.
            v.setViewVisibility(R.id.tags_more, if (hasMore) View.VISIBLE else View.GONE)
            if (hasMore) {
                v.setImageViewResource(R.id.tags_more,
                    if (open) R.drawable.ic_chevron_up else R.drawable.ic_chevron_down)
                v.setInt(R.id.tags_more, "setColorFilter", pal.muted)
                v.setOnClickFillInIntent(R.id.tags_more,
                    Intent().putExtra(EXTRA_KIND, KIND_TAGS).putExtra(EXTRA_ID, id))
            }
            // The extra lines are built only when expanded. The visibility set after this block
            // hides the container when collapsed.
            if (open) {
                // Pozostałe tagi po 3 w linii.
                tags.drop(TAGS_INLINE).chunked(3).forEach { row ->
                    val line = RemoteViews(ctx.packageName, R.layout.w_tag_line)
                    row.forEach { (n, c) -> line.addView(R.id.tag_line, chip(n, c)) }
                    v.addView(R.id.tags_all, line)
                }
            }
            // tags_all is always set explicitly, so a row that was expanded before does not stay
            // open.
            v.setViewVisibility(R.id.tags_all, if (open) View.VISIBLE else View.GONE)
            // Separator nad wierszem, niewidoczny przy pierwszym.
            v.setInt(R.id.sep, "setBackgroundColor", Color.parseColor(if (light) "#26000000" else "#38FFFFFF"))
            // INVISIBLE keeps the separator's space, so the first row lines up with the others.
            v.setViewVisibility(R.id.sep, if (first) View.INVISIBLE else View.VISIBLE)
            // A task still pending on the server shows as done and loses its check click, so it
            // cannot be ticked twice. The row tap still opens the task.
            if (done.contains(id)) {
                v.setImageViewResource(R.id.check, R.drawable.ic_check_done)
                v.setInt(R.id.check, "setColorFilter", pal.gold)
                v.setTextColor(R.id.title, pal.muted)
            } else {
                v.setImageViewResource(R.id.check, R.drawable.ic_check_circle)
                v.setInt(R.id.check, "setColorFilter", pal.muted)
                v.setTextColor(R.id.title, pal.text)
                // Only unchecked rows send KIND_DONE with the task id.
                v.setOnClickFillInIntent(R.id.check, Intent().putExtra(EXTRA_KIND, KIND_DONE).putExtra(EXTRA_ID, id))
            }
            // The row opens the task template with its id inserted, under app.
            v.setOnClickFillInIntent(R.id.row, agendaItemsOpenFill(app + task.replace("{id}", id)))
            // The id comes from the hash of "t" plus the task id, shifted left one bit, so it is
            // always even and stays the same for the same task across updates.
            b.addItem(("t" + id).hashCode().toLong() shl 1, v)
        }

        /** Wiersz konta na liście finansów. */
        private fun agendaItemsAccountRow(
            pal: Palette, ctx: Context, light: Boolean,
            b: RemoteViewsCompat.RemoteCollectionItems.Builder, id: Long,
            icon: Int, iconColor: Int, title: String, sub: String,
            value: String, valueColor: Int, fill: String, titleColor: Int,
        ) {
            // One account row. The id passed in is offset by 200 below, and a tap opens the given
            // URL through the list template.
            val v = RemoteViews(ctx.packageName, if (light) R.layout.w_fin_row_light else R.layout.w_fin_row)
            v.setImageViewResource(R.id.fi, icon)
            v.setInt(R.id.fi, "setColorFilter", iconColor)
            v.setTextViewText(R.id.ft, title)
            v.setTextColor(R.id.ft, titleColor)
            v.setTextViewText(R.id.fs, sub)
            v.setViewVisibility(R.id.fs, if (sub.isBlank()) View.GONE else View.VISIBLE)
            v.setTextViewText(R.id.fv, value)
            v.setTextColor(R.id.fv, valueColor)
            v.setOnClickFillInIntent(R.id.frow, agendaItemsOpenFill(fill))
            // Example: the account at index 2 gets id 202.
            b.addItem(200L + id, v)
        }

        /** Puste lub "null" → "—". */
        private fun agendaItemsTxt(finance: JSONObject, key: String): String =
            finance.optString(key).takeIf { it.isNotBlank() && it != "null" } ?: "—"

        /** Komórka siatki finansów: mała etykieta + duża wartość w kolorze. */
        private fun agendaItemsGridCell(grid: RemoteViews, pal: Palette, labelId: Int, valueId: Int, label: String, value: String, valueColor: Int) {
            // Labels are always muted. The value takes the colour the caller chose.
            grid.setTextViewText(labelId, label)
            grid.setTextColor(labelId, pal.muted)
            grid.setTextViewText(valueId, value)
            grid.setTextColor(valueId, valueColor)
        }

        /** Kafelek panelu: ikona, tytuł, podpis i akcja. */
        private data class Tile(val icon: Int, val title: String, val sub: String, val click: PendingIntent)

        /** Treść panelu modułu; `roomDp` ogranicza liczbę wierszy projektów. */
        private fun buildPanel(
            ctx: Context, v: RemoteViews, key: String, state: JSONObject, light: Boolean,
            pal: Palette, base: String, links: JSONObject, roomDp: Int,
        ) {
            /**
             * Adds the rows for one panel key to panel_body. An unknown key adds nothing and
             * leaves only the title set earlier.
             */
            val panels = state.optJSONObject("panels") ?: JSONObject()
            when (key) {
                P_PROJECTS -> {
                    v.setTextViewText(R.id.panel_title, "Projekty")
                    val projects = panels.optJSONArray("projects") ?: JSONArray()
                    // Gdy projektów więcej niż miejsca, ostatni wiersz to "Wszystkie projekty".
                    var limit = (roomDp / H_PANEL_ROW).coerceAtLeast(2)
                    // The room allows roomDp/H_PANEL_ROW rows, with at least 2. If projects
                    // overflow, one slot goes to the "all projects" row. Example: roomDp 208 gives 5, so 8
                    // projects show 4 rows plus the summary. With 3 projects the limit becomes 3.
                    if (projects.length() > limit) limit-- else limit = projects.length()
                    // "{id}" is replaced by each project's id, and the result is prefixed with
                    // base.
                    val projectTpl = links.optString("project")?.takeIf { it.isNotBlank() } ?: "/projekty/{id}"
                    // Rows come from the JSON in array order. A project with an invalid colour
                    // gets the gold palette colour.
                    for (i in 0 until limit) {
                        val p = projects.getJSONObject(i)
                        val openTasks = p.optInt("openTasks")
                        val color = runCatching { Color.parseColor(p.optString("color")) }.getOrDefault(pal.gold)
                        buildPanelRow(ctx, light, pal, v, R.drawable.ic_folder, color, p.optString("name"),
                            if (openTasks > 0) "$openTasks zad." else "",
                            openUrl(ctx, base + projectTpl.replace("{id}", p.optString("id"))))
                    }
                    // The summary row shows the total number of projects as its subtitle.
                    if (projects.length() > limit) {
                        buildPanelRow(ctx, light, pal, v, R.drawable.ic_projects, pal.muted,
                            "Wszystkie projekty", projects.length().toString(),
                            openUrl(ctx, renderLink(base, links, "projects", "/projekty")))
                    }
                    // With no projects the limit became 0, so this placeholder is the only row.
                    if (projects.length() == 0) {
                        buildPanelRow(ctx, light, pal, v, R.drawable.ic_projects, pal.muted,
                            "Brak aktywnych projektów", "",
                            openUrl(ctx, renderLink(base, links, "projects", "/projekty")))
                    }
                }
                P_MAIL -> {
                    v.setTextViewText(R.id.panel_title, "Poczta")
                    val mail = panels.optJSONObject("mail") ?: JSONObject()
                    // Counts of zero show an empty subtitle through buildPanelCount.
                    buildPanelRow(ctx, light, pal, v, R.drawable.ic_mail, Color.parseColor("#f59e0b"),
                        "Do przejrzenia", buildPanelCount(mail.optInt("toReview")),
                        openUrl(ctx, renderLink(base, links, "mailReview", "/poczta?tile=review")))
                    buildPanelRow(ctx, light, pal, v, R.drawable.ic_star, pal.gold, "Priorytety",
                        buildPanelCount(mail.optInt("priorities")),
                        openUrl(ctx, renderLink(base, links, "mailPriorities", "/poczta?tile=priorities")))
                    buildPanelRow(ctx, light, pal, v, R.drawable.ic_mail_important, Color.parseColor("#378ADD"),
                        "Istotne maile", buildPanelCount(mail.optInt("important")),
                        openUrl(ctx, renderLink(base, links, "mailImportant", "/poczta?tile=important")))
                    buildPanelRow(ctx, light, pal, v, R.drawable.ic_report, pal.purple, "Raporty analiz",
                        buildPanelCount(mail.optInt("analysesUnread")),
                        openUrl(ctx, renderLink(base, links, "mailAnalyses", "/asystent")))
                    buildPanelRow(ctx, light, pal, v, R.drawable.ic_clip, pal.green, "Załączniki",
                        buildPanelCount(mail.optInt("attachments")),
                        openUrl(ctx, renderLink(base, links, "mailAttachments", "/poczta?tile=attachments")))
                    // This row sends a broadcast instead of opening a link. onReceive shows a
                    // notice and runs poll_mail.
                    buildPanelRow(ctx, light, pal, v, R.drawable.ic_refresh, pal.muted,
                        "Sprawdź pocztę teraz", "",
                        broadcast(ctx, ACTION_POLL_MAIL, "poll"))
                }
                P_NOTE -> {
                    v.setTextViewText(R.id.panel_title, "Notatka")
                    // The tiles are added to panel_body before the recent-notes row.
                    buildPanelTiles(ctx, v, light, pal, listOf(
                        Tile(R.drawable.ic_mic, "Nagraj notatkę", "dyktafon",
                            openUrl(ctx, renderLink(base, links, "noteRecord", "/?do=record"))),
                        Tile(R.drawable.ic_pencil, "Napisz notatkę", "tekst",
                            openUrl(ctx, renderLink(base, links, "noteWrite", "/?do=note"))),
                    ))
                    // The count shown is the number of notes in the array, not a server-side
                    // total.
                    val notes = panels.optJSONArray("notes") ?: JSONArray()
                    buildPanelRow(ctx, light, pal, v, R.drawable.ic_notes, pal.green, "Ostatnie notatki",
                        buildPanelCount(notes.length()),
                        openUrl(ctx, renderLink(base, links, "notesRecent", "/biblioteka?cat=note")))
                }
                P_AGENT -> {
                    v.setTextViewText(R.id.panel_title, "Agent")
                    buildPanelTiles(ctx, v, light, pal, listOf(
                        Tile(R.drawable.ic_mic2, "Rozmowa głosowa", "",
                            openUrl(ctx, renderLink(base, links, "agentVoice", "/?agent=voice"))),
                        Tile(R.drawable.ic_chat, "Czat z agentem", "",
                            openUrl(ctx, renderLink(base, links, "agentChat", "/?agent=open"))),
                    ))
                    val agent = panels.optJSONObject("agent") ?: JSONObject()
                    buildPanelRow(ctx, light, pal, v, R.drawable.ic_report, pal.gold, "Raporty dzienne",
                        buildPanelCount(agent.optInt("reportsUnread")),
                        openUrl(ctx, renderLink(base, links, "reports", "/asystent")))
                    buildPanelRow(ctx, light, pal, v, R.drawable.ic_wallet, pal.green, "Dodaj wydatek", "",
                        openUrl(ctx, renderLink(base, links, "addExpense", "/?do=expense")))
                }
                P_LIBRARY -> {
                    v.setTextViewText(R.id.panel_title, "Biblioteka")
                    val library = panels.optJSONObject("library") ?: JSONObject()
                    // Each category tile replaces "{cat}" in this template with its own category
                    // name.
                    val catTpl = links.optString("libraryCategory")?.takeIf { it.isNotBlank() }
                        ?: "/biblioteka?cat={cat}"
                    // Two strips of three tiles are shown. Each strip is a separate w_panel_tiles
                    // view in panel_body.
                    buildPanelTiles(ctx, v, light, pal, listOf(
                        Tile(R.drawable.ic_package, "Paczki", buildPanelCount(library.optInt("packages")),
                            openUrl(ctx, renderLink(base, links, "libraryPackages", "/biblioteka?tab=packages"))),
                        Tile(R.drawable.ic_photo, "Zdjęcia", buildPanelCount(library.optInt("image")),
                            buildPanelCat(ctx, base, catTpl, "image")),
                        Tile(R.drawable.ic_doc, "Dokumenty", buildPanelCount(library.optInt("doc")),
                            buildPanelCat(ctx, base, catTpl, "doc")),
                    ))
                    // The "Linki" tile uses the video icon and opens the "link" category.
                    buildPanelTiles(ctx, v, light, pal, listOf(
                        Tile(R.drawable.ic_mic, "Nagrania", buildPanelCount(library.optInt("audio")),
                            buildPanelCat(ctx, base, catTpl, "audio")),
                        Tile(R.drawable.ic_video, "Linki", buildPanelCount(library.optInt("link")),
                            buildPanelCat(ctx, base, catTpl, "link")),
                        Tile(R.drawable.ic_notes, "Notatki", buildPanelCount(library.optInt("note")),
                            buildPanelCat(ctx, base, catTpl, "note")),
                    ))
                    buildPanelRow(ctx, light, pal, v, R.drawable.ic_link, pal.muted, "Dodaj link", "",
                        openUrl(ctx, renderLink(base, links, "libraryAddLink", "/biblioteka?add=link")))
                }
            }
        }

        /** Licznik do podpisu; zero → pusty. */
        private fun buildPanelCount(n: Int): String = if (n > 0) n.toString() else ""

        /** Wiersz panelu: ikona, etykieta, podpis, chevron. */
        private fun buildPanelRow(
            ctx: Context, light: Boolean, pal: Palette, v: RemoteViews, icon: Int,
            iconColor: Int, title: String, sub: String, click: PendingIntent,
        ) {
            // Each row is appended to panel_body, so rows appear in the order they are called.
            val row = RemoteViews(ctx.packageName, if (light) R.layout.w_panel_row_light else R.layout.w_panel_row)
            row.setImageViewResource(R.id.pi, icon)
            row.setInt(R.id.pi, "setColorFilter", iconColor)
            row.setTextViewText(R.id.pt, title)
            row.setTextViewText(R.id.ps, sub)
            row.setInt(R.id.pc, "setColorFilter", pal.muted)
            // Panel rows sit in the main widget view, not in a list, so they use their own
            // PendingIntents instead of fill-ins.
            row.setOnClickPendingIntent(R.id.prow, click)
            v.addView(R.id.panel_body, row)
        }

        /** Rząd kafelków panelu; podpis ukryty, gdy pusty. */
        private fun buildPanelTiles(ctx: Context, v: RemoteViews, light: Boolean, pal: Palette, tiles: List<Tile>) {
            // The strip layout has no light variant. Only the tiles inside it switch layout.
            val strip = RemoteViews(ctx.packageName, R.layout.w_panel_tiles)
            for (tile in tiles) {
                // Tile icons are always gold, whatever colour the caller would use for rows.
                val tv = RemoteViews(ctx.packageName, if (light) R.layout.w_panel_tile_light else R.layout.w_panel_tile)
                tv.setImageViewResource(R.id.ti, tile.icon)
                tv.setInt(R.id.ti, "setColorFilter", pal.gold)
                tv.setTextViewText(R.id.tt, tile.title)
                tv.setTextViewText(R.id.ts, tile.sub)
                // A blank subtitle collapses, so tiles with zero counts show only the title.
                tv.setViewVisibility(R.id.ts, if (tile.sub.isBlank()) View.GONE else View.VISIBLE)
                tv.setOnClickPendingIntent(R.id.tile, tile.click)
                strip.addView(R.id.tiles, tv)
            }
            v.addView(R.id.panel_body, strip)
        }

        /** Kategoria biblioteki: wzorzec z `{cat}`. */
        private fun buildPanelCat(ctx: Context, base: String, tpl: String, cat: String): PendingIntent =
            openUrl(ctx, base + tpl.replace("{cat}", cat))

        /** Broadcast do widżetu; unikalne `data` rozdziela PendingIntenty o tej samej akcji. */
        private fun broadcast(
            ctx: Context, action: String, key: String, extras: (Intent) -> Unit = {},
        ): PendingIntent {
            // PendingIntents match on intent data but not on extras. The data is built from the
            // last segment of the action and the encoded key, so each key gets its own intent.
            // Example: ACTION_ADD with key "42" gets host ADD and path 42.
            val intent = Intent(ctx, ZalnodorWidget::class.java).setAction(action)
                .setData(Uri.parse(
                    "zalnodor-widget://${action.substringAfterLast('.')}/${Uri.encode(key)}"))
            // Extras are added before the PendingIntent is created so they are included in it.
            extras(intent)
            // The request code is the hash of action plus key, which also separates
            // PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
            return PendingIntent.getBroadcast(
                ctx, (action + key).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        /** Toggle panelu: klik na już otwarty panel go zamyka (key=null). */
        private fun panelIntent(ctx: Context, widgetId: Int, key: String?) =
            broadcast(ctx, ACTION_PANEL, "$widgetId-${key ?: "close"}") {
                // The widget id goes in both the key and the extra, so every widget's panel
                // buttons carry their own id.
                it.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                // Leaving EXTRA_PANEL out is what makes onReceive close the panel.
                if (key != null) it.putExtra(EXTRA_PANEL, key)
            }

        /**
         * On API 31+ it tints four section backgrounds with black (dark theme) or white (light
         * theme) at an alpha taken from the widget's transparency setting. Below 31 the layout's
         * own backgrounds stay as they are.
         */
        private fun applyTransparency(v: RemoteViews, light: Boolean, transparency: Int) {
            // Tło sekcji przyciemniane przez backgroundTint (API 31+);
            // alfa = (100 − przezroczystość)·255/100, tekst bez zmian.
            if (Build.VERSION.SDK_INT < 31) return
            // The setting is clamped to 0–100 and turned into alpha. Example: 30 gives
            // (70·255)/100 = 178. 0 gives 255, fully opaque, and 100 gives 0.
            val alpha = (100 - transparency.coerceIn(0, 100)) * 255 / 100
            // Only the alpha comes from the setting. The colour is fixed by the theme.
            val tint = ColorStateList.valueOf(
                if (light) Color.argb(alpha, 255, 255, 255) else Color.argb(alpha, 0, 0, 0),
            )
            // Each section gets the solid tile drawable first, so the tint has a shape to colour.
            listOf(R.id.top_row, R.id.message, R.id.agenda, R.id.bar).forEach { id ->
                v.setInt(id, "setBackgroundResource", R.drawable.w_tile_solid)
                v.setColorStateList(id, "setBackgroundTintList", tint)
            }
            // Clears any tint on root, which render set to the no-background drawable.
            v.setColorStateList(R.id.root, "setBackgroundTintList", null)
        }

        /** Tekst statusu: odświeżanie albo godzina ostatnich danych w trybie offline. */
        private fun statusText(s: WidgetStore.Status): String = when {
            s.refreshing -> "odświeżam…"
            s.error != null && s.error != "unpaired" && s.error != "unauthorized"
                && s.fetchedAt > 0L -> "offline · " +
                SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(s.fetchedAt))
            else -> ""
        }

        /**
         * Request code 1 and a fixed intent make this one shared PendingIntent for all widgets.
         */
        private fun refreshIntent(ctx: Context): PendingIntent = PendingIntent.getBroadcast(
            ctx, 1,
            Intent(ctx, ZalnodorWidget::class.java).setAction(ACTION_REFRESH),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        /** Brak listy `modules` → wszystkie moduły włączone. */
        private fun hasModule(state: JSONObject?, m: String): Boolean {
            // A null state or a missing modules array counts every module as enabled. This applies
            // to nav buttons, the mail icon, the accounts button and Add rows.
            val mods = state?.optJSONArray("modules") ?: return true
            // Names must match exactly. An empty array disables every module.
            for (i in 0 until mods.length()) if (mods.optString(i) == m) return true
            return false
        }

        /**
         * Otwiera URL w MainActivity. Przy podanym źródle i id powiadomienia
         * dołącza je jako SEEN_SOURCE / SEEN_ID.
         */
        private fun openUrl(ctx: Context, url: String, seenSource: String? = null, seenId: String? = null): PendingIntent {
            // The URL is the intent data, and NEW_TASK lets the activity start from outside an
            // activity context.
            val base = Intent(Intent.ACTION_VIEW, Uri.parse(url), ctx, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The seen extras are added only when both source and id are non-blank. A missing one
            // adds neither.
            if (!seenSource.isNullOrBlank() && !seenId.isNullOrBlank()) {
                base.putExtra(MainActivity.SEEN_SOURCE, seenSource)
                base.putExtra(MainActivity.SEEN_ID, seenId)
            }
            // The request code is the hash of the URL and the seen item, so equal URLs without a
            // seen item share one PendingIntent and each seen item keeps its own extras.
            return PendingIntent.getActivity(
                ctx, "$url $seenSource $seenId".hashCode(), base,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
    }
}
