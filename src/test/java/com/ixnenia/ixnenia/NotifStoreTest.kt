/*
 * Tests NotifStore's cache-file history and summary. Per tag, the history keeps the newest eight
 * messages and reads a corrupt file as empty. The summary caps at seven entries, moves an updated
 * entry to the end, and deletes its file once empty.
 */
package com.ixnenia.ixnenia

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NotifStoreTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun historyKeepsNewestEightAndLoadsEmptyWhenBroken() {
        // "a.b" and "a/b" share one file, ntf_a_b.json, so the save and the loads below hit the
        // same history.
        NotifStore.save(ctx, "a.b", (0 until 10).map { NotifStore.Msg("S$it", "t$it", it.toLong(), null, null, null) })
        val back = NotifStore.load(ctx, "a/b")
        // Of ten messages, the newest eight remain, t2 through t9.
        assertEquals((2 until 10).map { "t$it" }, back.map { it.text })
        assertEquals(listOf(null, null, null), back.last().let { listOf(it.conv, it.avatar, it.url) })

        NotifStore.clear(ctx, "a.b")
        assertTrue(NotifStore.load(ctx, "a/b").isEmpty())
        // A corrupt file loads as an empty list rather than throwing.
        File(ctx.cacheDir, "ntf_a_b.json").writeText("{broken")
        assertTrue(NotifStore.load(ctx, "a.b").isEmpty())
    }

    @Test
    fun summaryUpsertsMovesLastCapsAndDeletesWhenEmpty() {
        // Nine inserts leave seven entries, dropping k1 and k2.
        val nine = (1..9).map { NotifStore.sumSet(ctx, "k$it", "l$it") }.last()
        assertEquals((3..9).map { "k$it" }, nine.map { it.first })
        // Setting an existing key replaces its line and moves it to the end.
        val moved = NotifStore.sumSet(ctx, "k5", "baru")
        assertEquals(listOf("k3", "k4", "k6", "k7", "k8", "k9", "k5"), moved.map { it.first })
        assertEquals(moved, NotifStore.sumLoad(ctx))
        // A null line removes the key, leaving six entries.
        assertEquals(6, NotifStore.sumSet(ctx, "k5", null).size)
        moved.forEach { NotifStore.sumSet(ctx, it.first, null) }
        // Removing the last entry deletes the summary file.
        assertFalse(File(ctx.cacheDir, "ntf_summary.json").exists())
        assertTrue(NotifStore.sumLoad(ctx).isEmpty())
    }
}
