/*
 * Turns incoming push data into question and progress notifications, keeps a persisted queue of
 * unanswered questions, and sends the chosen answers back over HTTP. show() is the entry point.
 * Info messages go to showInfo. Questions are appended to a JSON queue in SharedPreferences, and
 * only the queue head rings or opens a window, while later entries post quietly. resolve(),
 * reached through answer and dismiss, marks an id done, removes it from the queue, cancels its
 * notification, broadcasts a close signal and promotes the next entry. The done and rung id lists
 * stop answered questions from returning and stop any question from ringing twice.
 */
package pl.zalnodor.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

object ClaudeNotify {
    /**
     * These extras carry the fields of Q through intents; Q.put writes them and Q.from reads them
     * back.
     */
    const val EXTRA_ID = "pl.zalnodor.app.CL_ID"
    const val EXTRA_TITLE = "pl.zalnodor.app.CL_TITLE"
    const val EXTRA_BODY = "pl.zalnodor.app.CL_BODY"
    const val EXTRA_LABELS = "pl.zalnodor.app.CL_LABELS"
    const val EXTRA_URLS = "pl.zalnodor.app.CL_URLS"
    const val EXTRA_PAGE = "pl.zalnodor.app.CL_PAGE"
    /**
     * Holds the answer position for ACTION_ANSWER; broadcast() passes -1 when an action has no
     * answer.
     */
    const val EXTRA_INDEX = "pl.zalnodor.app.CL_INDEX"
    const val ACTION_ANSWER = "pl.zalnodor.app.CL_ANSWER"
    const val ACTION_DISMISS = "pl.zalnodor.app.CL_DISMISS"
    /**
     * resolve sends this with the app's package set, so only this app's receivers get it, together
     * with EXTRA_ID of the removed question.
     */
    const val ACTION_CLOSE = "pl.zalnodor.app.CL_CLOSE" // "ktoś to zamknął — zdejmij okno"

    /**
     * Once a channel exists, only the user can change its sound and vibration, so the ids carry a
     * suffix; ensureChannels deletes the ids listed in OLD_CHANNELS on every call.
     */
    const val CH_QUESTION = "zalnodor_claude_q_v3" // pełny ekran + 5 dzwonków + wibracja
    const val CH_NEXT = "zalnodor_claude_next_v1" // Następne czekające pytanie:
    // pełny ekran bez ponownego dzwonka i bez wibracji.
    const val CH_QUIET = "zalnodor_claude_quiet_v1" // pytanie czeka — bez dźwięku
    const val CH_INFO = "zalnodor_claude_info_v1" // Komunikat postępu: okno na ekranie,
    // krótki dźwięk.
    const val CH_INFO_QUIET = "zalnodor_claude_info_quiet_v1" // Komunikat, gdy czeka
    // pytanie, albo potwierdzenie wysłania: tylko w zasobniku, bez dźwięku.
    private val OLD_CHANNELS = listOf("zalnodor_claude_q_v1", "zalnodor_claude_q_v2")

    const val ACTION_REPLY = "pl.zalnodor.app.CL_REPLY" // odpowiedź zaraz z powiadomienia
    const val KEY_REPLY = "pl.zalnodor.app.CL_REPLY_TEXT" // RemoteInput: wpisana treść
    const val EXTRA_REPLY_URL = "pl.zalnodor.app.CL_REPLY_URL" // adres, na który idzie odpowiedź
    /**
     * showInfo passes its own nid here, so replyResult can post its confirmation over the same
     * notification.
     */
    const val EXTRA_NID = "pl.zalnodor.app.CL_NID" // nid powiadomienia do zastąpienia

    /**
     * The queue entry. Code matches entries by id and never by equality, because a Q rebuilt from
     * an intent has ts 0.
     */
    data class Q(
        val id: String,
        val title: String,
        val body: String,
        val page: String,
        val labels: ArrayList<String>,
        val urls: ArrayList<String>,
        val ts: Long = 0,
    ) {
        /**
         * Copies every field except ts into the intent.
         */
        fun put(i: Intent) = i
            .putExtra(EXTRA_ID, id).putExtra(EXTRA_TITLE, title).putExtra(EXTRA_BODY, body)
            .putExtra(EXTRA_PAGE, page)
            .putStringArrayListExtra(EXTRA_LABELS, labels)
            .putStringArrayListExtra(EXTRA_URLS, urls)

        /**
         * Inverse of of(); savePending stores the queue as an array of these objects.
         */
        fun json(): JSONObject = JSONObject()
            .put("id", id).put("title", title).put("body", body).put("page", page)
            .put("labels", JSONArray(labels))
            .put("urls", JSONArray(urls))
            .put("ts", ts)

        companion object {
            // Missing extras become empty strings or lists, so a malformed intent yields a Q with
            // a blank id instead of failing.
            fun from(i: Intent) = Q(
                i.getStringExtra(EXTRA_ID) ?: "",
                i.getStringExtra(EXTRA_TITLE) ?: "",
                i.getStringExtra(EXTRA_BODY) ?: "",
                i.getStringExtra(EXTRA_PAGE) ?: "",
                i.getStringArrayListExtra(EXTRA_LABELS) ?: arrayListOf(),
                i.getStringArrayListExtra(EXTRA_URLS) ?: arrayListOf(),
            )

            // optString and optLong return "" and 0 for missing keys. An entry without ts
            // therefore looks 0 ms old to the epoch and is dropped by pending().
            fun of(o: JSONObject): Q {
                fun arr(k: String): ArrayList<String> {
                    val out = arrayListOf<String>()
                    // A missing or non-array key gives an empty list, so labels and urls are never
                    // null.
                    val a = o.optJSONArray(k) ?: JSONArray()
                    for (x in 0 until a.length()) out += a.optString(x)
                    return out
                }
                return Q(
                    o.optString("id"), o.optString("title"), o.optString("body"),
                    o.optString("page"), arr("labels"), arr("urls"), o.optLong("ts"),
                )
            }
        }
    }

    // Każde pytanie ma własne, stabilne nid — odpowiedź/zamknięcie zdejmuje
    // dokładnie je.
    fun notifId(id: String) = "claude:$id".hashCode()

    // Ścieżki względne otwierane są w aplikacji pod adresem bazowym serwisu.
    fun openIntent(ctx: android.content.Context, url: String) =
        Intent(Intent.ACTION_VIEW, android.net.Uri.parse(
            if (url.startsWith("http")) url else "https://crm.example$url"
        ), ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Using nid as the request code keeps each notification's tap target separate; for the same
     * nid, FLAG_UPDATE_CURRENT refreshes the existing PendingIntent.
     */
    private fun openPending(ctx: android.content.Context, url: String, nid: Int) =
        PendingIntent.getActivity(ctx, nid, openIntent(ctx, url),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * NEW_TASK is required when starting an activity from a non-activity context. NO_USER_ACTION
     * tells the system this launch was not caused by the user.
     */
    fun windowIntent(ctx: android.content.Context, q: Q) =
        q.put(Intent(ctx, ClaudeQuestionActivity::class.java))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)

    /**
     * Intents that differ only in extras count as equal, so without a distinct request code both
     * answer buttons would share one PendingIntent and the last index written would win. For id
     * "a7", ANSWER with index 0 and with index 1 hash different strings.
     */
    private fun broadcast(
        ctx: android.content.Context, q: Q, action: String, index: Int = -1,
    ): PendingIntent = PendingIntent.getBroadcast(
        ctx, (q.id + action + index).hashCode(),
        q.put(Intent(ctx, ClaudeAnswerReceiver::class.java).setAction(action))
            .putExtra(EXTRA_INDEX, index),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    // ── kolejka pytań (SharedPreferences JSON) ──────────────────────────────
    private const val PREFS = "claude_notify_q"
    /**
     * The queue as a JSON array of Q objects.
     */
    private const val KEY_PENDING = "pending"
    /**
     * Newline-joined ids that were answered or dismissed; show() ignores them.
     */
    private const val KEY_DONE = "done"
    /**
     * Newline-joined ids that have already rung once.
     */
    private const val KEY_RUNG = "rung"
    /**
     * 24 h = 86,400,000 ms.
     */
    private const val MAX_AGE_MS = 24L * 3_600_000 // starsze pytania wypadają z kolejki

    /**
     * Unreadable JSON is treated as an empty queue. Entries with a blank id or older than
     * MAX_AGE_MS are filtered out of the result but not written back; the next savePending stores
     * the list without them. Callers edit the returned copy and save it.
     */
    @Synchronized
    fun pending(ctx: android.content.Context): MutableList<Q> {
        val arr = runCatching {
            JSONArray(prefs(ctx).getString(KEY_PENDING, "[]"))
        }.getOrElse { JSONArray() }
        val now = System.currentTimeMillis()
        return (0 until arr.length()).map { Q.of(arr.getJSONObject(it)) }
            .filter { it.id.isNotBlank() && now - it.ts < MAX_AGE_MS }.toMutableList()
    }

    /**
     * apply() writes to disk in the background, but the in-memory preferences change at once, so
     * the next pending() already sees the new list.
     */
    @Synchronized
    private fun savePending(ctx: android.content.Context, list: List<Q>) {
        prefs(ctx).edit()
            .putString(KEY_PENDING, JSONArray(list.map { it.json() }).toString()).apply()
    }

    private fun prefs(ctx: android.content.Context) =
        ctx.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)

    /**
     * Splitting a missing or empty value yields one blank entry, which the filter removes.
     */
    private fun idSet(ctx: android.content.Context, key: String) =
        (prefs(ctx).getString(key, "") ?: "").split('\n').filter { it.isNotBlank() }

    /**
     * Returns false when the id is already present, which show() uses as "has this already rung".
     */
    @Synchronized
    private fun addId(ctx: android.content.Context, key: String, id: String): Boolean {
        val list = idSet(ctx, key)
        if (id in list) return false
        // Keeps the newest 199 ids plus the new one, so at most 200 are stored; with 200 present,
        // the oldest drops out.
        prefs(ctx).edit().putString(key, (list.takeLast(199) + id).joinToString("\n")).apply()
        return true
    }

    /**
     * Re-reads and parses the stored queue on every call.
     */
    fun hasPending(ctx: android.content.Context) = pending(ctx).isNotEmpty()

    // ── kanały ──────────────────────────────────────────────────────────────
    fun ensureChannels(ctx: android.content.Context) {
        // Without a NotificationManager, no channel is created.
        val mgr = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Each deletion is wrapped, so a failure on one id does not stop the setup.
        OLD_CHANNELS.forEach { runCatching { mgr.deleteNotificationChannel(it) } }
        val ringUri = android.net.Uri.parse("android.resource://${ctx.packageName}/${R.raw.claude_ring}")
        val ringAttrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        // Creating an existing channel again only updates its name and description, so calling
        // this on every show() keeps the user's sound and vibration changes.
        mgr.createNotificationChannel(
            NotificationChannel(CH_QUESTION, "Pytania od Claude (ważne)",
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Pytanie od asystenta Claude: okno na ekranie i 5 dzwonków; przyciski z odpowiedziami"
                setSound(ringUri, ringAttrs) // własny dzwonek aplikacji
                enableVibration(true)
                // Off/on durations in ms: no delay, then five 450 ms pulses separated by 1150 ms
                // pauses.
                vibrationPattern = longArrayOf(
                    0, 450, 1_150, 450, 1_150, 450, 1_150, 450, 1_150, 450)
                // Full content is shown on the lock screen.
                lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            })
        mgr.createNotificationChannel(
            NotificationChannel(CH_NEXT, "Pytania od Claude (kolejne w kolejce)",
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Następne czekające pytanie po odpowiedzi na poprzednie — okno bez dzwonka"
                // A null sound makes the channel silent.
                setSound(null, null)
                enableVibration(false)
                lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            })
        // Low importance means no sound and no heads-up popup; the notification only sits in the
        // shade.
        mgr.createNotificationChannel(
            NotificationChannel(CH_QUIET, "Pytania od Claude (czekające)",
                NotificationManager.IMPORTANCE_LOW).apply {
                description = "Pytanie czeka na odpowiedź — bez dźwięku"; setSound(null, null)
                enableVibration(false)
                lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            })
        mgr.createNotificationChannel(
            NotificationChannel(CH_INFO, "Komunikaty od Claude",
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Informacje o postępie prac od asystenta Claude (okno na ekranie, krótki dźwięk)"
                // The device's default notification sound instead of the app's ring.
                setSound(android.media.RingtoneManager.getDefaultUri(
                    android.media.RingtoneManager.TYPE_NOTIFICATION),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                enableVibration(true)
                lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            })
        mgr.createNotificationChannel(
            NotificationChannel(CH_INFO_QUIET, "Komunikaty od Claude (gdy czeka pytanie)",
                NotificationManager.IMPORTANCE_LOW).apply {
                description = "Komunikaty, które przyszły, gdy na ekranie czeka pytanie — tylko w zasobniku, bez dźwięku"
                setSound(null, null); enableVibration(false)
                lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            })
    }

    // ── pokazanie ───────────────────────────────────────────────────────────
    enum class Mode { RING, NEXT, QUIET }

    /**
     * True only with overlay permission, an unlocked keyguard and an interactive screen. A missing
     * KeyguardManager counts as unlocked, but a missing PowerManager makes the result false.
     */
    private fun onTop(ctx: android.content.Context): Boolean =
        android.provider.Settings.canDrawOverlays(ctx) &&
            ctx.getSystemService(android.app.KeyguardManager::class.java)?.isKeyguardLocked != true &&
            ctx.getSystemService(android.os.PowerManager::class.java)?.isInteractive == true

    /**
     * The same resource the CH_QUESTION channel plays, so the one-off sound matches the channel's
     * ring.
     */
    private fun ringUri(ctx: android.content.Context) =
        android.net.Uri.parse("android.resource://${ctx.packageName}/${R.raw.claude_ring}")

    /**
     * Before Android 13 posting needs no runtime permission.
     */
    fun canPost(ctx: android.content.Context) =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    // Synchronized with resolve(), so neither saves a queue read before the other's change.
    @Synchronized
    fun show(ctx: android.content.Context, d: Map<String, String>) {
        // Data without an id is ignored.
        val id = d["id"] ?: return
        if (id.isBlank()) return
        ensureChannels(ctx)
        // With no url given, the question page is built from the id.
        val page = d["url"].orEmpty().ifBlank { "https://crm.example/pytanie/$id" }

        // Info messages skip the done check and the queue entirely.
        if (d["kind"] == "info") { // komunikat postępu bez konieczności akcji
            showInfo(ctx, id, d["title"].orEmpty(), d["body"].orEmpty(), page, d["rp"].orEmpty())
            return
        }
        // A redelivered push for an answered or dismissed question does not bring it back.
        if (id in idSet(ctx, KEY_DONE)) return
        val labels = arrayListOf<String>(); val urls = arrayListOf<String>()
        // Reads up to four o/u pairs and keeps only those with a label and an https URL, so labels
        // and urls stay parallel. If o1 is blank, o0 and o2 become labels[0] and labels[1], and
        // answer indices refer to these compacted lists.
        for (i in 0 until 4) {
            val lab = d["o$i"].orEmpty(); val u = d["u$i"].orEmpty()
            if (lab.isNotBlank() && u.startsWith("https://")) { labels += lab; urls += u }
        }
        val list = pending(ctx)
        // A question already in the queue keeps its stored copy; the push's new fields are
        // ignored.
        val fresh = list.find { it.id == id } ?: Q(
            id, d["title"].orEmpty().ifBlank { "Pytanie od Claude" }, d["body"].orEmpty(),
            page, labels, urls, System.currentTimeMillis(),
        )
        // New questions go to the end, so the queue is first in, first out.
        if (list.none { it.id == id }) {
            list += fresh
            savePending(ctx, list)
        }
        // Never empty here, because fresh was found in the list or just added to it.
        val current = list.first()
        // Checks whether this question's notification is still showing, for example after the user
        // cleared the shade.
        val alreadyShown = ctx.getSystemService(NotificationManager::class.java)
            ?.activeNotifications?.any { it.id == notifId(fresh.id) } == true

        // Only the head of the queue may ring or open a window.
        if (current.id == fresh.id) {
            // addId returns true the first time for each id, so each question rings at most once
            // here.
            if (addId(ctx, KEY_RUNG, fresh.id)) {
                // Na wierzchu (ekran włączony i odblokowany, zgoda na nakładkę):
                // okno od razu, powiadomienie ciche, dzwonek odtwarzany raz.
                // W przeciwnym razie kanał z dzwonkiem i pełnym ekranem.
                val opened = onTop(ctx) && runCatching {
                    // Starting an activity from the background can throw; runCatching turns that
                    // into opened = false.
                    ctx.startActivity(windowIntent(ctx, fresh))
                }.isSuccess
                // The window is already open, so the notification stays silent and the ring plays
                // once through ReminderSound.
                if (opened) {
                    postQuestion(ctx, fresh, Mode.QUIET)
                    ReminderSound.playOnce(ctx, ringUri(ctx),
                        AudioAttributes.USAGE_NOTIFICATION_RINGTONE,
                        longArrayOf(0, 450, 1_150, 450, 1_150, 450, 1_150, 450, 1_150, 450))
                } else {
                    // Rings through the channel with a full-screen intent; openWindow also opens
                    // the window directly when overlay permission exists.
                    postQuestion(ctx, fresh, Mode.RING); openWindow(ctx, fresh)
                }
            } else if (!alreadyShown) {
                // Pytanie już dzwoniło; brakujące powiadomienie wraca po cichu.
                postQuestion(ctx, fresh, Mode.QUIET)
            }
        } else if (!alreadyShown) {
            // A question behind the head only gets a silent entry and waits until resolve promotes
            // it.
            postQuestion(ctx, fresh, Mode.QUIET)
        }
    }

    fun postQuestion(ctx: android.content.Context, q: Q, mode: Mode) {
        // Without permission nothing is posted, but the question stays in the queue.
        if (!canPost(ctx)) return
        val mgr = ctx.getSystemService(NotificationManager::class.java) ?: return
        val nid = notifId(q.id)
        // One PendingIntent, keyed by nid, serves both as the tap target and as the full-screen
        // intent.
        val fsPending = PendingIntent.getActivity(ctx, nid, windowIntent(ctx, q),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // With an empty body, the labels are shown instead, e.g. "Yes · No".
        val text = q.body.ifBlank { q.labels.joinToString(" · ") }
        val channelId = when (mode) {
            Mode.RING -> CH_QUESTION
            Mode.NEXT -> CH_NEXT
            Mode.QUIET -> CH_QUIET
        }
        // Not auto-cancelled, so a tap leaves it in place and only resolve removes it. Swiping it
        // away sends ACTION_DISMISS to ClaudeAnswerReceiver. OnlyAlertOnce for QUIET stops a
        // re-post on the same nid from alerting again.
        val b = NotificationCompat.Builder(ctx, channelId)
            .setSmallIcon(R.drawable.ic_bell).setContentTitle(q.title).setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(if (mode == Mode.QUIET) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setColor(android.graphics.Color.parseColor("#7C3AED"))
            .setAutoCancel(false).setOnlyAlertOnce(mode == Mode.QUIET)
            .setContentIntent(fsPending) // dotknięcie powiadomienia = to samo okno
            .setDeleteIntent(broadcast(ctx, q, ACTION_DISMISS))
        // RING and NEXT can take over the screen; QUIET cannot.
        if (mode != Mode.QUIET) b.setFullScreenIntent(fsPending, true)
        // At most the first two labels become buttons, cut to 30 characters, and each index i
        // matches urls[i].
        q.labels.take(2).forEachIndexed { i, lab ->
            b.addAction(0, lab.take(30), broadcast(ctx, q, ACTION_ANSWER, i))
        }
        b.addAction(0, "Zamknij", broadcast(ctx, q, ACTION_DISMISS))
        // Posting with the same nid replaces any earlier notification for this question.
        mgr.notify(nid, b.build())
    }

    private fun openWindow(
        ctx: android.content.Context, q: Q, fromUi: Boolean = false,
    ) {
        // Spoza aplikacji okno otwiera się tylko ze zgodą na nakładkę;
        // bez niej zostaje powiadomienie.
        if (!fromUi && !android.provider.Settings.canDrawOverlays(ctx)) return
        // Start failures are swallowed; the notification remains as the way in.
        runCatching { ctx.startActivity(windowIntent(ctx, q)) }
    }

    // ── zdjęcie pytania (odpowiedź OKNEM i przyciskiem z powiadomienia) ─────
    // Zdejmij pytanie z kolejki; jeśli było pierwsze, pokaż następne.
    @Synchronized
    fun resolve(ctx: android.content.Context, q: Q, fromUi: Boolean = false, openNext: Boolean = true) {
        // The id is marked done first, so a later push for it is ignored; a push handled at the
        // same time waits for this call.
        addId(ctx, KEY_DONE, q.id)
        // Stops any one-off ring still playing for this or any other question.
        ReminderSound.stop()
        val list = pending(ctx)
        // Checked before removal, since only removing the head promotes the next question.
        val wasFirst = list.firstOrNull()?.id == q.id
        list.removeAll { it.id == q.id }
        savePending(ctx, list)
        val mgr = ctx.getSystemService(NotificationManager::class.java)
        // Cancels by the same nid that postQuestion used.
        mgr?.cancel(notifId(q.id))
        // Otwarte okno tego pytania zamyka się po tym sygnale.
        ctx.sendBroadcast(Intent(ACTION_CLOSE).setPackage(ctx.packageName)
            .putExtra(EXTRA_ID, q.id))
        val next = list.firstOrNull()
        // Resolving a later question leaves the head's display untouched.
        if (wasFirst && next != null) {
            // Marks the next question as rung, so a later push for it posts silently instead of
            // ringing.
            addId(ctx, KEY_RUNG, next.id)
            // Gdy okno otworzy się samo, powiadomienie jest ciche; inaczej
            // pełny ekran bez dzwonka.
            val nextMode = if (openNext && onTop(ctx)) Mode.QUIET else Mode.NEXT
            // NEXT takes the screen without a sound; QUIET is used when the window will open by
            // itself.
            postQuestion(ctx, next, nextMode)
            // With openNext false, only the notification is shown for the next question.
            if (openNext) openWindow(ctx, next, fromUi)
        }
    }

    /**
     * Identical to resolve; no answer URL is called.
     */
    fun dismiss(ctx: android.content.Context, q: Q, fromUi: Boolean = false, openNext: Boolean = true) = resolve(ctx, q, fromUi, openNext)

    /**
     * POSTs an empty JSON object to the chosen URL. Success means a 2xx status; a bad URL, a
     * non-HTTP scheme or a network error gives false. Connect and read each wait up to 15 s.
     */
    fun postAnswer(url: String): Boolean = runCatching {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = 15_000; readTimeout = 15_000
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            // Writing the body sends the request; responseCode then waits for the status line.
            c.outputStream.use { it.write("{}".toByteArray()) }
            c.responseCode in 200..299
        } catch (_: Exception) { false } finally {
            // Runs whether or not the request succeeded.
            c.disconnect()
        }
    }.getOrDefault(false)

    // Wysłanie na osobnym wątku: ekran nie czeka na sieć.
    fun answer(ctx: android.content.Context, q: Q, index: Int, fromUi: Boolean = false,
        done: (Boolean) -> Unit = {}
    ) {
        // An index with no URL reports false and leaves the question in the queue.
        val url = q.urls.getOrNull(index) ?: return done(false); val label = q.labels.getOrNull(index).orEmpty()
        // Resolved before the network call, so the question leaves the queue even if the POST
        // fails; the failure notification then offers the page.
        resolve(ctx, q, fromUi)
        val app = ctx.applicationContext // okno może zniknąć przed odpowiedzią serwera
        // done runs on this background thread, so callers that touch the UI must switch threads
        // themselves.
        Thread {
            val ok = postAnswer(url)
            showResult(app, q.id, ok, label, q.page)
            done(ok)
        }.start()
    }

    private fun showResult(
        ctx: android.content.Context, id: String, ok: Boolean, label: String, page: String,
    ) {
        if (!canPost(ctx)) return
        ensureChannels(ctx)
        val mgr = ctx.getSystemService(NotificationManager::class.java) ?: return
        // A separate nid from the question's, and one per id, so a repeated result replaces the
        // earlier one.
        val nid = "claude-ok:$id".hashCode()
        val b = NotificationCompat.Builder(ctx, CH_INFO_QUIET)
            .setSmallIcon(R.drawable.ic_bell)
            .setContentTitle(
                if (ok) "Odpowiedź wysłana do Claude" else "Nie udało się wysłać odpowiedzi")
            .setContentText(if (ok) label else "Dotknij, aby odpowiedzieć w aplikacji")
            .setOnlyAlertOnce(true).setAutoCancel(true)
            .setContentIntent(openPending(ctx, page, nid))
        // Success disappears after 5 s; failure stays until tapped, which opens the page.
        if (ok) b.setTimeoutAfter(5_000)
        mgr.notify(nid, b.build())
    }

    // ── komunikat postępu ───────────────────────────────────────────────────
    private fun showInfo(
        ctx: android.content.Context, id: String, title: String, body: String, page: String,
        replyUrl: String = "",
    ) {
        if (!canPost(ctx)) return
        // A later info message with the same id replaces the earlier one.
        val nid = "claude-info:$id".hashCode()
        val mgr = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Gdy czeka pytanie albo ekran jest na wierzchu: kanał cichy. Na wierzchu,
        // gdy nic nie czeka, krótki dźwięk odtwarzany jest osobno.
        val onTop = onTop(ctx)
        // Silent while a question waits, so a progress message does not cover or interrupt it.
        val quiet = hasPending(ctx) || onTop
        // On top with an empty queue, the notification is silent but a short sound with one 200 ms
        // vibration plays separately.
        if (onTop && !hasPending(ctx))
            ReminderSound.playOnce(ctx, android.media.RingtoneManager.getDefaultUri(
                android.media.RingtoneManager.TYPE_NOTIFICATION),
                AudioAttributes.USAGE_NOTIFICATION, longArrayOf(0, 200))
        val b = NotificationCompat.Builder(ctx, if (quiet) CH_INFO_QUIET else CH_INFO)
            .setSmallIcon(R.drawable.ic_bell)
            .setContentTitle(title.ifBlank { "Claude" }).setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(if (quiet) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setColor(android.graphics.Color.parseColor("#7C3AED"))
            .setAutoCancel(true)
            .setContentIntent(openPending(ctx, page, nid))
        // Odpowiedź wpisana w powiadomieniu (RemoteInput) idzie przez
        // ClaudeReplyReceiver — tylko gdy adres odpowiedzi to https.
        if (replyUrl.startsWith("https://")) {
            // The text the user types is delivered in the broadcast under KEY_REPLY.
            val input = androidx.core.app.RemoteInput.Builder(KEY_REPLY)
                .setLabel("Odpowiedz Claude…").build()
            // FLAG_MUTABLE is required so the system can add the typed text to this intent; the
            // request code keeps each id's reply intent separate.
            val replyIntent = PendingIntent.getBroadcast(
                ctx, "claude-reply:$id".hashCode(),
                Intent(ctx, ClaudeReplyReceiver::class.java).setAction(ACTION_REPLY)
                    .putExtra(EXTRA_REPLY_URL, replyUrl)
                    .putExtra(EXTRA_NID, nid)
                    .putExtra(EXTRA_PAGE, page),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // Suggested replies are turned off, so only typed text is sent.
            b.addAction(NotificationCompat.Action.Builder(
                    0, "Odpowiedz", replyIntent)
                .addRemoteInput(input).setAllowGeneratedReplies(false).build())
        }
        mgr.notify(nid, b.build())
    }

    // ── odpowiedź z powiadomienia (tekst z RemoteInput) ───────────────────
    fun postReply(url: String, text: String): Boolean = runCatching {
        // Same request as postAnswer, but the body carries the typed text.
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = 15_000; readTimeout = 15_000
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            // JSONObject escapes the text, and Kotlin's toByteArray encodes it as UTF-8, matching
            // the header.
            val body = JSONObject().put("text", text).toString()
            c.outputStream.use { it.write(body.toByteArray()) }
            // Only a 2xx status counts as sent.
            c.responseCode in 200..299
        } catch (_: Exception) { false } finally {
            c.disconnect()
        }
    }.getOrDefault(false)

    // Potwierdzenie na tym samym nid: sukces znika sam po 4 s;
    // porażka zostaje do stuknięcia.
    fun replyResult(ctx: android.content.Context, nid: Int, ok: Boolean,
        text: String, page: String) {
        if (!canPost(ctx)) return
        ensureChannels(ctx)
        val mgr = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Posting on the info notification's nid replaces it, which also removes its reply field.
        val b = NotificationCompat.Builder(ctx, CH_INFO_QUIET)
            .setSmallIcon(R.drawable.ic_bell)
            .setContentTitle(if (ok) "Wysłane do Claude" else
                "Nie udało się wysłać — dotknij, aby napisać w aplikacji")
            .setContentText(text)
            .setOnlyAlertOnce(true).setAutoCancel(true)
            .setColor(android.graphics.Color.parseColor("#7C3AED"))
            .setContentIntent(openPending(ctx, page, nid))
        // Failure stays until tapped, and the tap opens the page so the reply can be written in
        // the app.
        if (ok) b.setTimeoutAfter(4_000)
        mgr.notify(nid, b.build())
    }
}
