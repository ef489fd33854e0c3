package com.zalsarex.plugin

import android.content.ContentResolver
import android.database.Cursor

/** The link over the app's content provider. */
class ContentAppLink(
    private val resolver: ContentResolver,
    private val appPackage: String,
) : AppLink {

    /**
     * Only the first row is read. A missing model or vector column throws from
     * getColumnIndexOrThrow, and ask turns that into null.
     */
    override fun ownerPrint(): OwnerPrintAnswer? = ask(AppChannel.OWNER_PRINT) { cursor ->
        if (!cursor.moveToFirst()) {
            null
        } else {
            OwnerPrintAnswer.of(
                cursor.getString(cursor.getColumnIndexOrThrow("model")),
                cursor.getBlob(cursor.getColumnIndexOrThrow("vector")),
            )
        }
    }

    override fun eventsAhead(): List<EventTimes>? = ask(AppChannel.EVENTS_AHEAD) { cursor ->
        val start = cursor.getColumnIndexOrThrow("start_ms")
        val end = cursor.getColumnIndexOrThrow("end_ms")
        // Rows are read until moveToNext fails, so an empty cursor gives an empty list, not null.
        generateSequence { if (cursor.moveToNext()) EventTimes(cursor.getLong(start), cursor.getLong(end)) else null }
            .toList()
    }

    /** Null on every way the door says no: no cursor, a refused caller, or a
     * provider that fails. */
    private fun <T> ask(path: String, read: (Cursor) -> T?): T? = try {
        // query answers null when no provider is found. use closes the cursor even when read
        // throws.
        resolver.query(AppChannel.uri(appPackage, path), null, null, null, null)?.use(read)
    } catch (_: SecurityException) {
        null
    } catch (_: RuntimeException) {
        null
    }
}
