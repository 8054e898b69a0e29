package pl.zalnodor.app

import android.content.Context

import org.json.JSONObject

/** Najnowsza wersja aplikacji według CRM; [available] podaje ją, gdy jest nowsza od zainstalowanej. */
object UpdateChecker {
    private const val PREFS = "zalnodor_update"
    /** Periodic refreshes run every 15 min; the version is asked for at most every 6 h unless forced. */
    private const val INTERVAL_MS = 6 * 3_600_000L

    class Update(val version: Long, val name: String, val url: String)

    fun check(ctx: Context, force: Boolean) {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        if (!force && now - prefs.getLong("checkedAt", 0) < INTERVAL_MS) return
        val latest = JSONObject(WidgetApi.call("GET", "/api/app/version", null, null))
        prefs.edit().putString("latest", latest.toString()).putLong("checkedAt", now).apply()
    }

    fun available(ctx: Context): Update? {
        val o = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("latest", null)
            ?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return null
        val installed = ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode
        return Update(o.optLong("version"), o.optString("name"), o.optString("url"))
            .takeIf { it.version > installed && it.url.isNotBlank() }
    }
}
