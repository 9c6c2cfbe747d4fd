/*
 * Runs replies through ReplyReceiver against a local HttpServer that records each request as
 * method, URI, authorization header and body. Sign-in prefs point api_base at that server. reply()
 * posts the chat notification and fires its action with RemoteInput text. The tests check the
 * request, the stored and shown reply, the failure note for HTTP 500 or a missing token, that
 * blank replies are dropped, and endpointFor's tag mapping.
 */
package com.ixnenia.ixnenia

import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ReplyReceiverTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    private val prefs = ctx.getSharedPreferences("native_auth", Context.MODE_PRIVATE)
    private val tag = "room_chat_42"
    private val note = "(gagal kirim — buka app buat coba lagi)"
    /**
     * The server thread adds to this queue, and the test waits on it with poll timeouts.
     */
    private val requests = LinkedBlockingQueue<String>()
    /**
     * Read on each request, so a test can switch to failure before replying.
     */
    private var code = 200
    /**
     * Port 0 takes a free port; signIn reads it back for api_base.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            requests.add("${ex.requestMethod} ${ex.requestURI} ${ex.requestHeaders.getFirst("authorization")} " +
                ex.requestBody.readBytes().decodeToString())
            // A length of -1 sends the status with no response body.
            ex.sendResponseHeaders(code, -1)
            ex.close()
        }
        start()
    }

    @Before
    fun signIn() {
        // commit writes synchronously, so the prefs are in place before any reply is sent.
        prefs.edit().putString("access", "tok").putString("api_base", "http://127.0.0.1:${server.address.port}").commit()
    }

    @After
    fun stop() = server.stop(0)

    /** Posts the chat's notification, then sends [text] through its reply action. */
    private fun reply(text: String) {
        // Saving history on each call resets it to the single "hai" message with conv "c9" and its
        // url.
        NotifStore.save(ctx, tag, listOf(NotifStore.Msg("Budi", "hai", 1, "c9", null, "https://x/9")))
        NotifRenderer.renderChat(ctx, tag, true)
        val action = nm.getNotification(tag, 1).actions.single()
        val fill = Intent()
        // Adds the text to the fill-in intent the way the system does when the user types a reply.
        RemoteInput.addResultsToIntent(action.remoteInputs, fill, Bundle().apply { putCharSequence(ReplyReceiver.KEY_TEXT, text) })
        action.actionIntent.send(ctx, 0, fill)
        // Runs the delivered broadcast on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun historyOf(size: Int): List<String> {
        // Polls every 20 ms for up to 10 s, then returns whatever history exists, so a timeout
        // shows up as a failed assertion.
        val end = System.currentTimeMillis() + 10_000
        while (NotifStore.load(ctx, tag).size < size && System.currentTimeMillis() < end) Thread.sleep(20)
        return NotifStore.load(ctx, tag).map { it.text }
    }

    @Test
    fun replyIsStoredRenderedAndPosted() {
        reply("halo")
        val req = requests.poll(10, TimeUnit.SECONDS)!!
        // The path comes from the tag's number, 42, and the Bearer token from prefs.
        assertEquals("POST /rooms/42/messages Bearer tok", req.substringBefore(" {"))
        val body = JSONObject(req.substring(req.indexOf('{')))
        assertEquals("text halo", body.getString("kind") + " " + body.getString("body"))
        val last = NotifStore.load(ctx, tag).last()
        // The stored reply has sender "Lo" and keeps the conv and url of the message it answers.
        assertEquals(listOf("Lo", "halo", "c9", "https://x/9"), listOf(last.sender, last.text, last.conv, last.url))
        val shown = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(nm.getNotification(tag, 1))!!
        assertEquals("halo", shown.messages.last().text.toString())
    }

    @Test
    fun failedReplyGetsNoteAndBlankReplyIsDropped() {
        code = 500
        reply("halo")
        // With HTTP 500 the reply is stored, then the note.
        assertEquals(listOf("hai", "halo", note), historyOf(3))
        // The request is still sent before the failure is recorded.
        assertTrue(requests.poll(1, TimeUnit.SECONDS) != null)

        // Without a token the same note follows the reply.
        prefs.edit().remove("access").commit()
        reply("lagi")
        assertEquals(listOf("hai", "lagi", note), historyOf(3))

        reply("  ")
        // The blank reply adds nothing to the history that reply() reset.
        assertEquals(listOf("hai"), NotifStore.load(ctx, tag).map { it.text })
        // An empty queue means neither the tokenless reply nor the blank one reached the server.
        assertTrue(requests.isEmpty())
    }

    @Test
    fun endpointForMapsAnchoredTagsOnly() {
        // Only tags that start with a known prefix map; "dm_5" and "x_evchat_7" give null.
        val got = listOf("communitychat_3", "room_chat_42", "evchat_7", "dm_5", "x_evchat_7")
            .map { ReplyReceiver.endpointFor(it)?.let { (path, body) -> "$path $body" } }
        assertEquals(listOf("/communities/3/messages {}", "/rooms/42/messages {\"kind\":\"text\"}", "/events/7/chat {}", null, null), got)
    }
}
