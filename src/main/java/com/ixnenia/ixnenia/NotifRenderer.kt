/*
 * Builds chat notifications from each tag's stored history and keeps one group summary in step
 * with them. renderChat loads the tag's messages from NotifStore. Empty history cancels that tag's
 * notification. Otherwise it posts a MessagingStyle notification that opens the newest message's
 * url when tapped, with a reply action when ReplyReceiver has an endpoint for the tag. Either path
 * then updates the tag's line through NotifStore.sumSet and redraws the summary from the returned
 * list, cancelling the summary once no lines remain.
 */
package com.ixnenia.ixnenia

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.graphics.drawable.IconCompat

/** Posts a chat's notification from its [NotifStore] history, with the reply action that starts
 * [ReplyReceiver], and the group summary of each chat's last line. */
object NotifRenderer {
    /**
     * Chats and the summary share this channel and group, so the summary bundles every chat
     * notification.
     */
    private const val CHANNEL = "chat"
    private const val GROUP = "chat"
    /**
     * Every chat uses this id, so the tag alone tells chats apart, and re-rendering a tag replaces
     * its notification.
     */
    private const val CHAT_ID = 1
    /**
     * The summary is posted without a tag, so its key (null, 2) never clashes with a chat's (tag,
     * 1).
     */
    private const val SUMMARY_ID = 2

    /**
     * With alert false the post is silent, so updating a chat that is already shown makes no
     * sound.
     */
    fun renderChat(ctx: Context, tag: String, alert: Boolean) {
        val nm = NotificationManagerCompat.from(ctx)
        val msgs = NotifStore.load(ctx, tag)
        if (msgs.isEmpty()) {
            nm.cancel(tag, CHAT_ID)
            // Passing null removes this tag's summary line, and the lines that remain redraw or
            // cancel the summary.
            renderSummary(ctx, NotifStore.sumSet(ctx, tag, null))
            return
        }
        // Creates the channel when missing; an existing one keeps the user's settings.
        nm.createNotificationChannel(NotificationChannelCompat.Builder(CHANNEL, NotificationManager.IMPORTANCE_HIGH).setName("Chat").build())
        // The style's own user is named "Lo", the same sender name history uses for the user's own
        // messages.
        val style = NotificationCompat.MessagingStyle(Person.Builder().setName("Lo").build())
        // A null sender marks the user's own message.
        msgs.forEach { m -> style.addMessage(m.text, m.at, if (m.sender == "Lo") null else person(m)) }
        // The newest message sets the tap target, the reply extras and the summary line.
        val last = msgs.last()
        val b = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setStyle(style)
            .setGroup(GROUP)
            .setSilent(!alert)
        // Tags with no endpoint, such as "dm_2" in the tests, get no reply action.
        if (ReplyReceiver.endpointFor(tag) != null) b.addAction(replyAction(ctx, tag, last))
        // With no url on the newest message, the notification has no content intent.
        last.url?.let { url ->
            val view = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            b.setContentIntent(PendingIntent.getActivity(ctx, 0, view, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        nm.notify(tag, CHAT_ID, b.build())
        // The summary line is the newest sender and text, such as "Budi: hai".
        renderSummary(ctx, NotifStore.sumSet(ctx, tag, "${last.sender}: ${last.text}"))
    }

    private fun person(m: NotifStore.Msg): Person {
        // avatar holds a file path; if decodeFile returns null the person has no icon.
        val icon = m.avatar?.let { BitmapFactory.decodeFile(it) }?.let { IconCompat.createWithBitmap(it) }
        return Person.Builder().setName(m.sender).setIcon(icon).build()
    }

    private fun replyAction(ctx: Context, tag: String, last: NotifStore.Msg): NotificationCompat.Action {
        // The action makes each tag's PendingIntent its own; the newest message gives conv and url.
        val intent = Intent(ctx, ReplyReceiver::class.java)
            .setAction("com.ixnenia.ixnenia.REPLY:$tag")
            .putExtra("tag", tag).putExtra("conv", last.conv).putExtra("url", last.url)
        // FLAG_MUTABLE lets the system add the typed RemoteInput text to the intent, and
        // FLAG_UPDATE_CURRENT replaces the extras with the newest conv and url.
        val pi = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        // ReplyReceiver reads the typed text back under KEY_TEXT.
        val input = RemoteInput.Builder(ReplyReceiver.KEY_TEXT).setLabel("Balas…").build()
        return NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send, "Balas", pi).addRemoteInput(input).build()
    }

    /**
     * Each pair is a tag and its line; only the line is shown, in list order.
     */
    private fun renderSummary(ctx: Context, lines: List<Pair<String, String>>) {
        val nm = NotificationManagerCompat.from(ctx)
        if (lines.isEmpty()) {
            // The cancel uses no tag so that it matches the summary's untagged notify call.
            nm.cancel(SUMMARY_ID)
            return
        }
        val style = NotificationCompat.InboxStyle()
        lines.forEach { style.addLine(it.second) }
        nm.notify(SUMMARY_ID, NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("${lines.size} chat")
            .setStyle(style)
            .setGroup(GROUP)
            .setGroupSummary(true)
            .setSilent(true)
            .build())
    }
}
