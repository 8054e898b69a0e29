package pl.zalnodor.app.widget

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * The widget's local cache: the last snapshot the server returned plus
 * the widget's own view state (which panel is open, which tags are
 * expanded, the look, and which tasks are pending completion).
 * Everything lives in one SharedPreferences file.
 */
object WidgetStore {

  /**
   * All widgets share one file, and per-widget keys end in the widget id, e.g. "bg_7".
   */
  private const val PREFS = "zalnodor_widget_state"

  data class Status(
    val fetchedAt: Long,   // ms; 0 = never
    val error: String?,
    val refreshing: Boolean,
  )

  private fun p(ctx: Context) =
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /** Last snapshot the server returned, or null before the first fetch. */
  fun state(ctx: Context): JSONObject? =
    p(ctx).getString("state", null)?.let { runCatching { JSONObject(it) }.getOrNull() }

  /** Save a fresh snapshot and clear any fetch error. */
  fun saveState(ctx: Context, json: JSONObject) {
    p(ctx).edit()
      .putString("state", json.toString())
      .putLong("fetchedAt", System.currentTimeMillis())
      .remove("error")
      .putBoolean("refreshing", false)
      .apply()
  }

  /** Record a fetch error (keeps the last snapshot). */
  fun saveError(ctx: Context, error: String) {
    // state and fetchedAt are left alone, so the widget keeps the last good snapshot and its age.
    p(ctx).edit().putString("error", error).putBoolean("refreshing", false).apply()
  }

  fun setRefreshing(ctx: Context, on: Boolean) {
    p(ctx).edit()
      .putBoolean("refreshing", on)
      .putLong("refreshingSince", System.currentTimeMillis())
      .apply()
  }

  fun status(ctx: Context): Status {
    // The flag expires after 60 s, so a refresh that never reaches saveState, saveError or
    // setRefreshing(false) stops showing. For example, a refresh started at t and read at t+61 000
    // ms gives refreshing = false.
    val sp = p(ctx)
    // a "refreshing" flag older than a minute is treated as stale
    val live = sp.getBoolean("refreshing", false) &&
      System.currentTimeMillis() - sp.getLong("refreshingSince", 0) < 60_000
    return Status(
      fetchedAt = sp.getLong("fetchedAt", 0),
      error = sp.getString("error", null),
      refreshing = live,
    )
  }

  // ── per-widget look ──────────────────────────────────────────────────────
  // bg:  "frame", "glass" or "none"
  // light: light wallpaper palette vs a dark one
  const val BG_FRAME = "frame"
  const val BG_GLASS = "glass"
  const val BG_NONE = "none"

  fun background(ctx: Context, id: Int): String =
    p(ctx).getString("bg_$id", BG_NONE) ?: BG_NONE

  /** Whether the widget uses the light wallpaper palette. */
  fun lightWallpaper(ctx: Context, id: Int): Boolean =
    p(ctx).getBoolean("light_$id", false)

  /**
   * The user's own transparency override, 0–100.
   * -1 = unset (use [defaultTransparency]).
   */
  fun transparencyRaw(ctx: Context, id: Int): Int =
    p(ctx).getInt("transp_$id", -1)

  /** Resolved transparency for this widget: the override, else the default. */
  fun transparency(ctx: Context, id: Int, light: Boolean): Int =
    transparencyRaw(ctx, id).takeIf { it in 0..100 } ?: defaultTransparency(light)

  /** Defaults: 30 over a light wallpaper, 60 over a dark one. */
  fun defaultTransparency(light: Boolean): Int = if (light) 30 else 60

  /**
   * The default -1 stores "unset". Any value outside 0..100 also resolves to the default, e.g. -1
   * with light = true gives 30.
   */
  fun saveLook(ctx: Context, id: Int, bg: String, light: Boolean, transparency: Int = -1) {
    p(ctx).edit()
      .putString("bg_$id", bg)
      .putBoolean("light_$id", light)
      .putInt("transp_$id", transparency)
      .apply()
  }

  /**
   * Only per-widget keys are removed. tagsOpen, pendingDone, the snapshot and the notice are
   * shared by all widgets and stay.
   */
  fun forget(ctx: Context, id: Int) {
    p(ctx).edit()
      .remove("bg_$id").remove("light_$id").remove("transp_$id").remove("panel_$id")
      .remove("accounts_$id").remove("add_$id")
      .apply()
  }

  // ── view state ───────────────────────────────────────────────────────────

  /** The open panel of this widget, or null. */
  fun panel(ctx: Context, id: Int): String? = p(ctx).getString("panel_$id", null)
  fun setPanel(ctx: Context, id: Int, panel: String?) {
    // Removing the key on null makes panel() return null again.
    p(ctx).edit().apply { if (panel == null) remove("panel_$id") else putString("panel_$id", panel) }.apply()
  }

  // Open flags for the Accounts and Add overlays, per widget.
  fun accountsOpen(ctx: Context, id: Int): Boolean = p(ctx).getBoolean("accounts_$id", false)
  fun setAccountsOpen(ctx: Context, id: Int, open: Boolean) {
    p(ctx).edit().putBoolean("accounts_$id", open).apply()
  }

  fun addOpen(ctx: Context, id: Int): Boolean = p(ctx).getBoolean("add_$id", false)
  fun setAddOpen(ctx: Context, id: Int, open: Boolean) {
    p(ctx).edit().putBoolean("add_$id", open).apply()
  }

  /** Task ids whose tag sub-row is expanded. */
  fun tagsOpen(ctx: Context): Set<String> =
    p(ctx).getStringSet("tagsOpen", emptySet()) ?: emptySet()

  fun toggleTagsOpen(ctx: Context, taskId: String) {
    val s = tagsOpen(ctx)
    // This builds a new set instead of changing the one getStringSet returned, which must not be
    // modified in place.
    val next = if (taskId in s) s - taskId else s + taskId
    p(ctx).edit().putStringSet("tagsOpen", next).apply()
  }

  /** Task ids marked as pending completion. */
  fun pendingDone(ctx: Context): Set<String> =
    p(ctx).getStringSet("pendingDone", emptySet()) ?: emptySet()

  // Synchronized: the tap and parallel ActionWorkers change the set by read, change, write.
  @Synchronized
  fun addPendingDone(ctx: Context, taskId: String) {
    // Adding an id that is already present leaves the set unchanged.
    p(ctx).edit().putStringSet("pendingDone", pendingDone(ctx) + taskId).apply()
  }

  @Synchronized
  fun removePendingDone(ctx: Context, taskId: String) {
    // Removing an absent id leaves the set unchanged.
    p(ctx).edit().putStringSet("pendingDone", pendingDone(ctx) - taskId).apply()
  }

  /** "Hide the bell indicator until…" */
  fun notifHiddenUntil(ctx: Context): String? = p(ctx).getString("notifHiddenUntil", null)

  /** Only ever extends the hide window — never shortens it. */
  fun hideNotifsUntil(ctx: Context, at: String) {
    val current = notifHiddenUntil(ctx)
    // These are compared as strings, so every value must use one format whose text order matches
    // time order. An earlier or equal time leaves the window unchanged.
    if (current == null || at > current) {
      p(ctx).edit().putString("notifHiddenUntil", at).apply()
    }
  }

  /** Notice text shown on the widget. null = none. */
  fun notice(ctx: Context): String? = p(ctx).getString("notice", null)

  fun setNotice(ctx: Context, text: String?) {
    p(ctx).edit().apply {
      if (text == null) remove("notice") else putString("notice", text)
    }.apply()
  }
}
