/*
 * Checks the reports that go to the widget action endpoint. A new push token is sent as push_token
 * once a pairing token exists. A push token that arrives before pairing is sent by the first
 * refresh after it. The push_token, native_reminders, claude_questions and native_notices reports
 * each go out once per token, no matter how many refreshes follow.
 */
package pl.zalnodor.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import pl.zalnodor.app.widget.RefreshWorker

/** The push token and the reports that follow a good refresh, once each. */
class PushTokenTest : CrmTest() {
    /**
     * Counts the logged successful action POSTs whose JSON body carries the given op.
     */
    private fun ops(op: String) = crm.seen("POST /api/widget/action 200").count { "\"op\":\"$op\"" in it }

    private fun refresh() {
        // The state-fetch count is taken first so that the wait below needs a new fetch, not one
        // made earlier.
        val states = crm.seen("GET /api/widget/state 200").size
        RefreshWorker.refreshNow(app)
        waitUntil { crm.seen("GET /api/widget/state 200").size > states }
        settle()
    }

    @Test
    fun tokenIsRegisteredAndReportsGoOncePerToken() {
        WidgetApi.saveToken(app, "zw_demo")
        Robolectric.buildService(PushService::class.java).create().get().onNewToken("fcm-1")
        waitUntil { ops("push_token") == 1 }
        assertEquals(1, crm.seen("POST /api/widget/action 200 {\"op\":\"push_token\",\"token\":\"fcm-1\"}").size)
        Thread.sleep(200) // the marker is written just after the answer

        refresh()
        // After the first refresh each of the four reports has gone exactly once, and the second
        // refresh adds none: the counts stay [1, 1, 1, 1].
        assertEquals(listOf(1, 1, 1, 1), listOf("native_reminders", "claude_questions", "native_notices", "push_token").map(::ops))
        refresh()
        assertEquals(listOf(1, 1, 1, 1), listOf("native_reminders", "claude_questions", "native_notices", "push_token").map(::ops))
    }

    @Test
    fun tokenBeforePairingIsRegisteredByFirstRefresh() {
        Robolectric.buildService(PushService::class.java).create().get().onNewToken("fcm-1")
        Thread.sleep(200)
        assertEquals(0, crm.requests.size)
        WidgetApi.saveToken(app, "zw_demo")
        refresh()
        assertEquals(1, crm.seen("POST /api/widget/action 200 {\"op\":\"push_token\",\"token\":\"fcm-1\"}").size)
        // A new push token after pairing is sent straight away, making a second push_token POST.
        Robolectric.buildService(PushService::class.java).create().get().onNewToken("fcm-2")
        waitUntil { ops("push_token") == 2 }
        assertEquals(1, crm.seen("POST /api/widget/action 200 {\"op\":\"push_token\",\"token\":\"fcm-2\"}").size)
    }
}
