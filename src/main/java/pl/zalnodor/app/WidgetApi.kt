package pl.zalnodor.app

import android.content.Context

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Klient API widżetu CRM: klucz parowania w SharedPreferences, pobranie stanu i akcje.
 * Adres serwera to ustawienie `pl.zalnodor.crm` (właściwość systemowa), domyślnie https://crm.example.
 */
object WidgetApi {
    private const val PREFS = "zalnodor_widget_api"
    private const val KEY_TOKEN = "token"

    /** Odpowiedź serwera spoza 2xx. */
    class ApiError(val status: Int, message: String) : Exception(message)

    fun base(): String = System.getProperty("pl.zalnodor.crm")?.ifBlank { null } ?: "https://crm.example"

    fun token(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, null)

    fun saveToken(ctx: Context, token: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TOKEN, token).apply()
    }

    fun fetchState(token: String): JSONObject = JSONObject(call("GET", "/api/widget/state", token, null))

    fun postAction(token: String, body: JSONObject): JSONObject =
        JSONObject(call("POST", "/api/widget/action", token, body.toString()))

    /**
     * Blocking; throws [ApiError] for a non-2xx answer and IOException when the server can't be
     * reached. Without a token no Authorization header is sent.
     */
    fun call(method: String, path: String, token: String?, body: String?): String {
        val c = (URL(base() + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000; readTimeout = 15_000
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "application/json")
        }
        try {
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = c.responseCode
            if (code !in 200..299) throw ApiError(code, "HTTP $code")
            return c.inputStream.bufferedReader().use { it.readText() }
        } finally {
            c.disconnect()
        }
    }
}
