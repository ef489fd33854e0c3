package com.zalsarex.plugin

import java.io.File
import org.json.JSONObject
import us.mellalio.pocketbridge.Recording
import us.mellalio.pocketbridge.Spool
import us.mellalio.pocketbridge.key

/**
 * A plugin's recordings, as rows and as bytes, kept apart from the
 * ContentProvider shell that serves them.
 */
class Recordings(
    private val spool: Spool,
    private val delivered: Delivered,
) {
    /** One row per recording in the spool. */
    fun rows(): List<Row> = spool.all().map { (rec, file) ->
        Row(
            rec.key,
            rec.startMs ?: 0L,
            lengthOf(rec),
            rec.ext,
            file.length(),
            spool.capture(rec).orEmpty(),
        )
    }

    /** The file behind a recording [key], or null. */
    fun file(key: String): File? = spool.all().firstOrNull { it.first.key == key }?.second

    /** Remove a recording and remember its key as delivered. Returns whether the
     *  recording was there. */
    fun delete(key: String): Boolean {
        // Keys match by exact string. If keys repeat, the first spool entry wins.
        val entry = spool.all().firstOrNull { it.first.key == key } ?: return false
        spool.remove(entry.first)
        // This is recorded only after removal, so an absent key is never marked delivered.
        delivered.add(key)
        return true
    }

    /** The capture's `duration_s`, or 0 when there is no capture or it does not parse. */
    private fun lengthOf(rec: Recording): Int {
        val capture = spool.capture(rec) ?: return 0
        return runCatching { JSONObject(capture).optInt("duration_s", 0) }.getOrDefault(0)
    }
}
