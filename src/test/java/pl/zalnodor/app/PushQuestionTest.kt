/*
 * Pushes assistant questions and progress messages through PushService and checks the queue
 * ClaudeNotify keeps. The first open question rings on CH_QUESTION and later ones wait on
 * CH_QUIET. Answering or dismissing one promotes the next, either to CH_NEXT or, when overlays are
 * allowed, by opening its window. Answers are POSTed to the chosen option's URL and confirmed by a
 * new notification. Info messages take a typed reply through RemoteInput and post it as JSON. One
 * test shows and resolves questions from two threads at once to check that the pending list
 * neither loses nor revives entries.
 */
package pl.zalnodor.app

import android.app.Notification
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import kotlin.concurrent.thread

/** Questions and progress messages from the assistant. */
class PushQuestionTest : PushBase() {
    /**
     * oN is an option's label and uN the URL its answer is POSTed to. The notification adds a
     * third action, "Zamknij", to close the question.
     */
    private fun question(id: String) = push(
        "type" to "claude", "id" to id, "title" to "Pytanie $id",
        "o0" to "Tak", "u0" to "${crm.url}/api/claude/answer/$id-tak",
        "o1" to "Nie", "u1" to "${crm.url}/api/claude/answer/$id-nie",
    )

    private fun nid(id: String) = ClaudeNotify.notifId(id)

    /** The question window as a tap on its notification opens it. */
    private fun windowOf(id: String) = Robolectric.buildActivity(ClaudeQuestionActivity::class.java,
        shadowOf(notification(nid(id))!!.contentIntent).savedIntent).setup().get()

    @Test
    fun questionRingsNextWaitsAndAnswerFromNotificationPromotesIt() {
        question("q1")
        val first = notification(nid("q1"))!!
        assertEquals(ClaudeNotify.CH_QUESTION, first.channelId)
        assertEquals(listOf("Tak", "Nie", "Zamknij"), labels(first))
        question("q2")
        // A question that arrives while another is open waits on the quiet channel.
        assertEquals(ClaudeNotify.CH_QUIET, notification(nid("q2"))!!.channelId)

        // Answering "Nie" from the notification POSTs to q1's "nie" URL and removes q1. The
        // confirmation's text is the chosen label, and q2 moves up to CH_NEXT.
        action(first, "Nie").actionIntent.send()
        waitUntil { titled("Odpowiedź wysłana do Claude") != null && crm.requests.isNotEmpty() }
        assertEquals(1, crm.seen("POST /api/claude/answer/q1-nie 200").size)
        assertEquals("Nie", titled("Odpowiedź wysłana do Claude")!!.notification.extras.getCharSequence("android.text").toString())
        assertNull(notification(nid("q1")))
        assertEquals(ClaudeNotify.CH_NEXT, notification(nid("q2"))!!.channelId)
        assertNull(shadowOf(app).nextStartedActivity) // no overlay permission: no window
    }

    @Test
    fun onTopQuestionOpensWindowAndWindowAnswerOpensNext() {
        ShadowSettings.setCanDrawOverlays(true)
        question("q1")
        // The first question opens its window at once and keeps only a quiet notification. A
        // second question is queued and starts nothing.
        val window = shadowOf(app).nextStartedActivity
        assertEquals(ClaudeQuestionActivity::class.java.name, window.component?.className)
        assertEquals(ClaudeNotify.CH_QUIET, notification(nid("q1"))!!.channelId)
        question("q2")
        assertNull(shadowOf(app).nextStartedActivity)

        val a = Robolectric.buildActivity(ClaudeQuestionActivity::class.java, window).setup().get()
        a.tap("Tak")
        assertTrue(a.isFinishing)
        waitUntil { titled("Odpowiedź wysłana do Claude") != null && crm.requests.isNotEmpty() }
        assertEquals(1, crm.seen("POST /api/claude/answer/q1-tak 200").size)
        assertNull(notification(nid("q1")))
        // Because the overlay permission still holds, answering q1 in the window opens q2's
        // window. q2's notification stays quiet.
        val next = shadowOf(app).nextStartedActivity
        assertEquals("q2", next.getStringExtra(ClaudeNotify.EXTRA_ID))
        assertEquals(ClaudeNotify.CH_QUIET, notification(nid("q2"))!!.channelId)
    }

    @Test
    fun dismissDropsQuestionForGoodAndOpenInAppShowsPage() {
        question("q1")
        question("q2")
        // The window is opened before the dismissal so the test can check that closing from the
        // notification also finishes it.
        val w1 = windowOf("q1")
        action(notification(nid("q1")), "Zamknij").actionIntent.send()
        waitUntil { notification(nid("q1")) == null }
        assertTrue(w1.isFinishing) // closed from the notification: its open window goes too
        assertEquals(ClaudeNotify.CH_NEXT, notification(nid("q2"))!!.channelId)
        question("q1") // a finished question that comes again stays away
        assertNull(notification(nid("q1")))

        // Opening the question in the app starts MainActivity at the question's page and clears
        // its notification, and no answer is POSTed.
        windowOf("q2").tap("Otwórz w aplikacji (odpowiedź z notatką)")
        val open = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertEquals("https://crm.example/pytanie/q2", open.dataString)
        assertNull(notification(nid("q2")))
        assertTrue(crm.requests.isEmpty())
    }

    @Test
    fun answeredQuestionsStayGoneWhileOtherPushesArrive() {
        fun show(id: String) = ClaudeNotify.show(app, mapOf("type" to "claude", "id" to id))
        (0 until 200).forEach { show("a$it") }
        // This thread pushes 200 new questions while the main thread resolves the first 200. If
        // any resolve wrote back a list read before some bN was added, that bN would be missing.
        val pushes = thread { (0 until 200).forEach { show("b$it") } }
        ClaudeNotify.pending(app).filter { it.id.startsWith("a") }.forEach { ClaudeNotify.resolve(app, it) }
        pushes.join()
        // The pending list must end as exactly b0..b199 in order: no "a" question survives or
        // returns, and no "b" question is lost.
        assertEquals((0 until 200).map { "b$it" }, ClaudeNotify.pending(app).map { it.id })
    }

    @Test
    fun infoReplyIsPostedAndReplacesNotification() {
        // An info message with an rp reply URL goes on CH_INFO when no question is open.
        push("type" to "claude", "kind" to "info", "id" to "i1", "title" to "Postęp",
            "body" to "Zrobione 3 z 5", "rp" to "${crm.url}/api/claude/reply/i1")
        val info = titled("Postęp")!!
        assertEquals(ClaudeNotify.CH_INFO, info.notification.channelId)
        typeReply(info.notification, "Dalej \"ostrożnie\"")
        waitUntil { titled("Wysłane do Claude") != null && crm.requests.isNotEmpty() }
        // The confirmation reuses the info notification's id, so it replaces the message instead
        // of adding a notification.
        assertEquals(info.id, titled("Wysłane do Claude")!!.id)
        // The log shows the reply POSTed as {"text": ...} with the inner quotes escaped.
        assertEquals(listOf("POST /api/claude/reply/i1 200 {\"text\":\"Dalej \\\"ostrożnie\\\"\"}"), crm.requests)
    }

    @Test
    fun failedReplySaysSoAndInfoWaitsQuietlyBehindQuestion() {
        question("q1")
        push("type" to "claude", "kind" to "info", "id" to "i1", "title" to "Postęp",
            "body" to "…", "rp" to "${crm.url}/api/claude/nope/i1")
        val info = titled("Postęp")!!
        // With a question open, the info message waits on the quiet info channel.
        assertEquals(ClaudeNotify.CH_INFO_QUIET, info.notification.channelId)
        typeReply(info.notification, "ok")
        val failed = "Nie udało się wysłać — dotknij, aby napisać w aplikacji"
        waitUntil { titled(failed) != null && crm.requests.isNotEmpty() }
        // The reply URL answers 404. The failure text replaces the same notification and offers to
        // continue in the app.
        assertEquals(info.id, titled(failed)!!.id)
        assertEquals(1, crm.seen("POST /api/claude/nope/i1 404").size)
    }

    /** Types [text] under the notification's "Odpowiedz" action, as the notification shade does. */
    private fun typeReply(n: Notification, text: String) {
        val reply = action(n, "Odpowiedz")
        val fillIn = Intent()
        // addResultsToIntent stores the typed text under the input's result key in the fill-in
        // intent. send then merges that intent into the action's PendingIntent, as the
        // notification shade does.
        RemoteInput.addResultsToIntent(reply.remoteInputs, fillIn,
            Bundle().apply { putCharSequence(reply.remoteInputs[0].resultKey, text) })
        reply.actionIntent.send(app, 0, fillIn)
    }
}
