/*
 * Checks under Robolectric that renderChat posts each tag under id 1, with its tap url, history
 * and reply action only where one applies. It also checks the untagged summary under id 2, which
 * lists each chat's newest line in render order, and that clearing every history removes all
 * notifications.
 */
package com.ixnenia.ixnenia

import android.app.Notification
import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotifRendererTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    /**
     * Reads the InboxStyle lines of the summary, which is posted with a null tag and id 2.
     */
    private fun summaryLines() = nm.getNotification(null, 2)?.extras?.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.map { it.toString() }

    @Test
    fun rendersChatsAndSummaryAndCancelsClearedChats() {
        NotifStore.save(ctx, "room_chat_1", listOf(NotifStore.Msg("Budi", "hai", 1, null, null, "https://x/1")))
        NotifStore.save(ctx, "dm_2", listOf(NotifStore.Msg("Sari", "yo", 2, null, null, null), NotifStore.Msg("Lo", "ok", 3, null, null, null)))
        NotifRenderer.renderChat(ctx, "room_chat_1", true)
        NotifRenderer.renderChat(ctx, "dm_2", false)

        val room = nm.getNotification("room_chat_1", 1)
        assertEquals("https://x/1", shadowOf(room.contentIntent).savedIntent.dataString)
        val dm = nm.getNotification("dm_2", 1)
        // "dm_2" has no reply endpoint, so no action is attached.
        assertNull(dm.actions)
        val msgs = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(dm)!!.messages
        // The user's own "Lo" message carries no person, hence "null ok".
        assertEquals(listOf("Sari yo", "null ok"), msgs.map { "${it.person?.name} ${it.text}" })
        assertEquals(listOf("Budi: hai", "Lo: ok"), summaryLines())

        NotifStore.clear(ctx, "room_chat_1")
        NotifRenderer.renderChat(ctx, "room_chat_1", false)
        assertNull(nm.getNotification("room_chat_1", 1))
        // Clearing one chat removes only its line and leaves the summary up.
        assertEquals(listOf("Lo: ok"), summaryLines())
        NotifStore.clear(ctx, "dm_2")
        NotifRenderer.renderChat(ctx, "dm_2", false)
        // Once both chats are cleared, the summary is cancelled as well.
        assertEquals(0, nm.allNotifications.size)
    }
}
