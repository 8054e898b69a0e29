package pl.zalnodor.app

import android.Manifest
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Natywne powiadomienia CRM: okno komunikatu ([NoticeActivity]) oraz powiadomienie w
 * zasobniku z maksymalnie dwoma guzikami wykonywanymi przez [NoticeReceiver].
 */
object NoticeNotify {
  /**
   * Channel sound and importance cannot be changed once the channel exists, so new settings need a
   * new channel id.
   */
  const val CH_NOTICE = "zalnodor_notice_v1"

  /**
   * Kanał używany, gdy komunikat jest już pokazany w oknie — bez dźwięku i wibracji,
   * niski priorytet.
   */
  const val CH_NOTICE_QUIET = "zalnodor_notice_quiet_v1"

  /** Broadcast ponownego wyświetlenia komunikatu (alarm po odłożeniu). */
  const val ACTION_FIRE = "pl.zalnodor.app.NOTICE_FIRE"

  /** Broadcast guzika powiadomienia, wykonywany bez otwierania apki. */
  const val ACTION_BTN = "pl.zalnodor.app.NOTICE_ACTION"

  /** Broadcast wysyłany po zamknięciu komunikatu (z jego id w extra „id”). */
  const val ACTION_CLOSE = "pl.zalnodor.app.NOTICE_CLOSE"

  const val EXTRA_DATA = "pl.zalnodor.app.NOTICE_DATA"
  const val EXTRA_BTN = "pl.zalnodor.app.NOTICE_BTN"

  /** Zamyka komunikat i odkłada jego powrót o [min] minut. */
  fun snooze(ctx: Context, d: Map<String, String>, min: Int) {
    val id = d["id"] ?: ""
    close(ctx, id)
    // Long arithmetic keeps large delays from overflowing Int; 60 minutes gives 3,600,000 ms after
    // now.
    val at = System.currentTimeMillis() + min * 60_000L
    // The request code comes from the notice id, so snoozing the same notice again replaces its
    // pending alarm instead of adding a second one.
    val pi = PendingIntent.getBroadcast(
      ctx,
      ("notice-snooze:$id").hashCode(),
      Intent(ctx, NoticeReceiver::class.java)
        .setAction(ACTION_FIRE)
        .putExtra(EXTRA_DATA, HashMap(d)),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    // Without an AlarmManager the notice is already closed and no alarm is set.
    val am = ctx.getSystemService(android.app.AlarmManager::class.java) ?: return
    // From API 31, an exact alarm without that permission throws, so the inexact while-idle alarm
    // is used instead.
    if (android.os.Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
      am.setAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, at, pi)
    } else {
      am.setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, at, pi)
    }
  }

  /** id powiadomienia = hash id komunikatu (spójny między posterem a zamykaczem). */
  fun notifId(id: String): Int = ("notice:$id").hashCode()

  /**
   * Creating an existing channel again keeps the user's settings, so this is called on every show.
   */
  fun ensureChannels(ctx: Context) {
    val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
    nm.createNotificationChannel(
      NotificationChannel(
        CH_NOTICE, "Powiadomienia Lumio", NotificationManager.IMPORTANCE_HIGH
      ).apply {
        description = "Płatności, raporty, poczta, propozycje, fundacja — gdy okno nie może się pokazać"
        setSound(
          RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        )
        enableVibration(true)
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      }
    )
    // Kanał CICHY (przy widocznym oknie) — tylko treść w zasobniku, bez dźwięku i wibracji.
    nm.createNotificationChannel(
      NotificationChannel(
        CH_NOTICE_QUIET, "Powiadomienia Lumio (gdy widać okno)",
        NotificationManager.IMPORTANCE_LOW
      ).apply {
        description = "Ciche powiadomienie w zasobniku, gdy treść jest już pokazana w oknie Lumio"
        setSound(null, null)
        enableVibration(false)
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      }
    )
  }

  /**
   * Czy można pokazać okno: apka ma zgodę na nakładki, a ekran jest włączony
   * i odblokowany.
   */
  private fun onTop(ctx: Context): Boolean {
    if (!Settings.canDrawOverlays(ctx)) return false
    val km = ctx.getSystemService(KeyguardManager::class.java)
    val pm = ctx.getSystemService(PowerManager::class.java)
    // A missing KeyguardManager counts as unlocked, but a missing PowerManager counts as screen
    // off.
    val unlocked = km == null || !km.isKeyguardLocked
    val on = pm != null && pm.isInteractive
    return unlocked && on
  }

  /** Kopia mapy (string→string) nadająca się do Intent extra. */
  fun bundle(d: Map<String, String>): HashMap<String, String> = HashMap(d)

  /**
   * A missing or differently typed extra yields an empty map, so callers then see no "id".
   */
  @Suppress("UNCHECKED_CAST")
  fun dataOf(i: Intent): Map<String, String> =
    (i.getSerializableExtra(EXTRA_DATA) as? HashMap<String, String>) ?: emptyMap()

  /** Intent otwierający żądany URL (jak ClaudeNotify.openIntent); pusty URL = strona główna CRM. */
  fun openIntent(ctx: Context, url: String): Intent =
    ClaudeNotify.openIntent(ctx, url.ifBlank { "https://crm.example" })

  /**
   * Wyświetla komunikat [d]:
   * - gdy można pokazać okno ([onTop]) i udało się je uruchomić → ciche powiadomienie
   *   zasobnika ([CH_NOTICE_QUIET]) i jednorazowy dźwięk przypomnienia;
   * - w przeciwnym razie → pełne powiadomienie ([CH_NOTICE]).
   */
  fun show(ctx: Context, d: Map<String, String>) {
    // A blank or missing id becomes "n" plus the current time, so each such notice gets its own
    // notification. The id is written back into the data so that close and the buttons use the
    // same one.
    val id = d["id"]?.ifBlank { null } ?: ("n" + System.currentTimeMillis())
    val data = bundle(d + ("id" to id))
    ensureChannels(ctx)
    val top = onTop(ctx)
    // Okno startuje tylko wtedy, gdy ekran jest widoczny i jest zgoda na nakładki.
    val fired = top && runCatching {
      ctx.startActivity(
        Intent(ctx, NoticeActivity::class.java)
          .putExtra(EXTRA_DATA, data)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
      )
    }.isSuccess
    post(ctx, data, quiet = fired)
    // Dźwięk towarzyszy oknu; pełne powiadomienie ma własny dźwięk kanału.
    if (fired) ReminderSound.playOnce(
      ctx,
      RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
      AudioAttributes.USAGE_NOTIFICATION,
      longArrayOf(0, 220, 140, 220)
    )
  }

  /** Buduje i wysyła powiadomienie (kanał cichy, gdy [quiet]). */
  private fun post(ctx: Context, d: Map<String, String>, quiet: Boolean) {
    // On API 33+ without this permission nothing is posted. That includes the POST failure notice.
    if (android.os.Build.VERSION.SDK_INT >= 33 &&
      ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
      != PackageManager.PERMISSION_GRANTED
    ) return
    val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
    val id = d["id"] ?: ""
    val nid = notifId(id)
    // Stuknięcie głównego pola = otwarcie żądanego URL-a.
    val main = PendingIntent.getActivity(
      ctx, nid, openIntent(ctx, d["url"] ?: ""),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    // Fallback order is title, then label, then "Lumio"; blank values are skipped.
    val title = d["title"]?.ifBlank { null }
      ?: d["label"]?.ifBlank { null } ?: "Lumio"
    val body = d["body"] ?: ""
    val n = NotificationCompat.Builder(ctx, if (quiet) CH_NOTICE_QUIET else CH_NOTICE)
      .setSmallIcon(R.drawable.ic_bell)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setSubText(d["label"] ?: "")
      .setPriority(if (quiet) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_HIGH)
      .setSilent(quiet)
      .setColor(android.graphics.Color.parseColor("#0EA5E9"))
      .setAutoCancel(true)
      .setContentIntent(main)
    // Guziki (≤2): wykonują akcję BEZ otwierania apki.
    for (i in 0..1) {
      val label = d["b$i"] ?: ""
      if (label.isBlank()) continue
      // Intents that differ only in extras match, so each button needs its own request code.
      // Otherwise both buttons would share one PendingIntent carrying the last index.
      val pi = PendingIntent.getBroadcast(
        ctx, (id + "b" + i).hashCode(),
        Intent(ctx, NoticeReceiver::class.java)
          .setAction(ACTION_BTN)
          .putExtra(EXTRA_DATA, bundle(d))
          .putExtra(EXTRA_BTN, i),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
      n.addAction(0, label, pi)
    }
    nm.notify(nid, n.build())
  }

  /** Zamyka powiadomienie, zatrzymuje dźwięk i rozsyła [ACTION_CLOSE]. */
  fun close(ctx: Context, id: String) {
    // stop takes no id, so any sound that is playing is stopped.
    ReminderSound.stop()
    (ctx.getSystemService(NotificationManager::class.java))?.cancel(notifId(id))
    // setPackage limits delivery to receivers in this app.
    ctx.sendBroadcast(Intent(ACTION_CLOSE).setPackage(ctx.packageName).putExtra("id", id))
  }

  /**
   * Wykonuje akcję guzika [i] komunikatu BEZ otwierania apki: zamknięcie, odłożenie o
   * godzinę, tel:, POST pod adres https (w tle) albo otwarcie URL-a. Przy nieudanym POST
   * wysyłane jest powiadomienie o błędzie. [done] wołane po zakończeniu.
   */
  fun press(ctx: Context, d: Map<String, String>, i: Int, done: () -> Unit = {}) {
    val id = d["id"] ?: ""
    val url = d["u$i"] ?: ""
    when (d["k$i"]) {
      "close" -> { close(ctx, id); done(); return }
      "snooze" -> { snooze(ctx, d, 60); done(); return }
      "tel" -> {
        close(ctx, id)
        runCatching {
          ctx.startActivity(
            Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + url.replace(" ", "")))
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          )
        }
        done(); return
      }
    }
    // The notice is closed before the POST, so a failure is reported through a separate notice
    // with id "$id-err".
    close(ctx, id)
    // Only https targets are posted; a "p" button with any other URL falls through to opening it.
    if (d["k$i"] == "p" && url.startsWith("https://")) {
      val app = ctx.applicationContext
      // Network calls cannot run on the main thread. The application context is used so that no
      // receiver context is held.
      Thread {
        val posted = runCatching {
          val conn = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = 15000; readTimeout = 15000
            setRequestProperty("Content-Type", "application/json")
          }
          try {
            conn.outputStream.use { it.write("{}".toByteArray()) }
            // Any non-2xx status or exception counts as failure.
            conn.responseCode in 200..299
          } finally {
            conn.disconnect()
          }
        }.getOrDefault(false)
        // The error notice has no b0/b1, so it has no buttons, and tapping it opens the notice's
        // main url.
        if (!posted) post(app, mapOf(
          "id" to "$id-err", "label" to "Błąd",
          "title" to "Nie udało się: ${d["b$i"] ?: ""}",
          "body" to "Dotknij, aby zrobić to w aplikacji",
          "url" to (d["url"] ?: "")
        ), false)
        // Runs after the POST finishes, which ends the receiver's goAsync.
        done()
      }.start()
      return
    }
    // Brak akcji natywnej → otwórz URL guzika.
    if (url.isNotBlank()) runCatching { ctx.startActivity(openIntent(ctx, url)) }
    done()
  }
}
