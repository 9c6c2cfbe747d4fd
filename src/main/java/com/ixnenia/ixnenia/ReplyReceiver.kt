package com.ixnenia.ixnenia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import kotlin.text.Charsets

/**
 * Handles an inline reply typed in a chat push notification without
 * opening the app. The reply is stored as the user's own message and the
 * chat notification is re-rendered, then the reply is POSTed with
 * NativeAuth's Bearer token. If the POST fails, a failure note is added
 * to the chat as another message.
 */
class ReplyReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val input = RemoteInput.getResultsFromIntent(intent) ?: return
        val text = input.getCharSequence(KEY_TEXT)?.toString()?.trim()
        // A blank reply is neither stored nor sent.
        if (text.isNullOrEmpty()) return
        val tag = intent.getStringExtra("tag") ?: return
        val conv = intent.getStringExtra("conv")
        val url = intent.getStringExtra("url")
        // The application context outlives this receiver call, which the worker thread needs.
        val ctx = context.applicationContext
        // Keeps the broadcast alive past onReceive; finish must run exactly once, hence the
        // finally.
        val pending = goAsync()
        thread {
            try {
                // Show the reply as the user's own message before sending it.
                val msgs = NotifStore.load(ctx, tag)
                msgs.add(NotifStore.Msg("Lo", text, System.currentTimeMillis(), conv, null, url))
                NotifStore.save(ctx, tag, msgs)
                NotifRenderer.renderChat(ctx, tag, false)
                val ok = post(ctx, tag, text)
                if (!ok) {
                    // Reloads instead of reusing msgs so the note is appended to whatever is
                    // stored after the reply.
                    val failed = NotifStore.load(ctx, tag)
                    failed.add(
                        NotifStore.Msg(
                            "Lo",
                            "(gagal kirim — buka app buat coba lagi)",
                            System.currentTimeMillis(),
                            null,
                            null,
                            url
                        )
                    )
                    NotifStore.save(ctx, tag, failed)
                    NotifRenderer.renderChat(ctx, tag, false)
                }
            } catch (_: Exception) {
            } finally {
                pending.finish()
            }
        }
    }

    /** POST the reply. Returns whether the request succeeded (any 2xx
     * from the server), so [onReceive] can decide whether to show the
     * failure note as an extra message. */
    private fun post(ctx: Context, tag: String, text: String): Boolean {
        return try {
            // An unrecognised tag or missing token counts as a failure, so the failure note is
            // shown.
            val (path, body) = endpointFor(tag) ?: return false
            val token = NativeAuth.access(ctx) ?: return false
            val url = URL(NativeAuth.apiBase(ctx) + path)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // Connect and read each get 10 s, so a stalled server is bounded at about 20 s
                // before the note.
                connectTimeout = 10_000
                readTimeout = 10_000
                doOutput = true
                setRequestProperty("authorization", "Bearer $token")
                setRequestProperty("content-type", "application/json")
            }
            val code = try {
                conn.outputStream.use { os ->
                    os.write(body.put("body", text).toString().toByteArray(Charsets.UTF_8))
                }
                conn.responseCode
            } finally {
                conn.disconnect()
            }
            code in 200..299
        } catch (_: Exception) {
            false
        }
    }

    companion object {
        const val KEY_TEXT = "reply_text"

        /** Maps a chat notification tag to the REST path and base body used
         * to send a message there, or null if the tag's chat type has no
         * inline-reply endpoint. */
        fun endpointFor(tag: String): Pair<String, JSONObject>? {
            // Anchored patterns map e.g. "room_chat_42" to "/rooms/42/messages" with
            // {"kind":"text"}, and "evchat_7" to "/events/7/chat".
            Regex("^communitychat_(.+)$").find(tag)?.let { return "/communities/${it.groupValues[1]}/messages" to JSONObject() }
            Regex("^room_chat_(.+)$").find(tag)?.let { return "/rooms/${it.groupValues[1]}/messages" to JSONObject().put("kind", "text") }
            Regex("^evchat_(.+)$").find(tag)?.let { return "/events/${it.groupValues[1]}/chat" to JSONObject() }
            return null
        }
    }
}
