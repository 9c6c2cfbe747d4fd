package com.ixnenia.ixnenia

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Disk-backed message history, one small JSON file per chat in cacheDir.
 *
 * Each message optionally carries the conversation id, the sender's avatar
 * and a url.
 *
 * Kept: only the most recent [KEEP] messages. Failures are swallowed
 * everywhere: loading a missing or broken file yields an empty history.
 */
object NotifStore {
    private const val KEEP = 8

    data class Msg(val sender: String, val text: String, val at: Long, val conv: String?, val avatar: String?, val url: String?)

    /**
     * Any character outside letters, digits, '_' and '-' becomes '_', so a tag cannot add path
     * separators to the file name; tags such as "a.b" and "a/b" map to the same file.
     */
    private fun safe(tag: String) = tag.replace(Regex("[^a-zA-Z0-9_-]"), "_")

    private fun convFile(ctx: Context, tag: String) = File(ctx.cacheDir, "ntf_${safe(tag)}.json")

    fun load(ctx: Context, tag: String): MutableList<Msg> {
        return try {
            val arr = JSONArray(convFile(ctx, tag).readText())
            MutableList(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                Msg(o.optString("s", "Seseorang"), o.optString("t", ""),
                    o.optString("at", "0").toLongOrNull() ?: 0L,
                    o.optString("c").ifEmpty { null },
                    o.optString("a").ifEmpty { null },
                    o.optString("u").ifEmpty { null })
            }
        } catch (_: Exception) {
            mutableListOf()
        }
    }

    fun save(ctx: Context, tag: String, msgs: List<Msg>) {
        try {
            // Keeps the newest KEEP entries; with 10 messages, indices 2..9 are written.
            val kept = if (msgs.size > KEEP) msgs.subList(msgs.size - KEEP, msgs.size) else msgs
            val arr = JSONArray()
            kept.forEach { m ->
                arr.put(JSONObject()
                    .put("s", m.sender).put("t", m.text).put("at", m.at.toString())
                    .also { o -> m.conv?.let { o.put("c", it) } }
                    .also { o -> m.avatar?.let { o.put("a", it) } }
                    .also { o -> m.url?.let { o.put("u", it) } })
            }
            convFile(ctx, tag).writeText(arr.toString())
        } catch (_: Exception) {}
    }

    fun clear(ctx: Context, tag: String) {
        try {
            convFile(ctx, tag).delete()
        } catch (_: Exception) {}
    }

    // Last-line summary per chat, in append order (newest last), capped at
    // the 7 most recent entries.
    private fun sumFile(ctx: Context) = File(ctx.cacheDir, "ntf_summary.json")

    fun sumLoad(ctx: Context): MutableList<Pair<String, String>> {
        return try {
            val arr = JSONArray(sumFile(ctx).readText())
            MutableList(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                o.optString("k") to o.optString("l")
            }
        } catch (_: Exception) {
            mutableListOf()
        }
    }

    /** Upserts one chat's entry (replacing its old one, if any), or removes
     * it when [line] is null. Deletes the file once no entries are left.
     * Returns the resulting list so a caller can render it without a second
     * read. */
    fun sumSet(ctx: Context, key: String, line: String?): List<Pair<String, String>> {
        val all = sumLoad(ctx)
        // Removing before appending moves an updated chat to the end, making it the newest entry.
        all.removeAll { it.first == key }
        if (line != null) all.add(key to line)
        // With 9 entries after the upsert, only the last 7 are written and returned.
        val capped = if (all.size > 7) all.subList(all.size - 7, all.size) else all
        try {
            if (capped.isEmpty()) {
                // Deleting rather than writing "[]" lets a later sumLoad fall through to an empty
                // list.
                sumFile(ctx).delete()
            } else {
                val arr = JSONArray()
                capped.forEach { (k, l) -> arr.put(JSONObject().put("k", k).put("l", l)) }
                sumFile(ctx).writeText(arr.toString())
            }
        } catch (_: Exception) {}
        return capped
    }
}
