package com.zalsarex.plugin

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import us.mellalio.pocketbridge.Spool

/**
 * The standard plugin shell: a [ContentProvider] that serves a spool folder as
 * recordings. A subclass says who may read ([callers]) and whose files are served
 * ([spoolDir]). Every call but [getType] is checked against [callers] first.
 */
abstract class RecordingsProvider : ContentProvider() {
    /** Which calling packages this provider serves; see [AllowedCallers]. */
    protected abstract val callers: AllowedCallers

    /** The folder that holds the plugin's own recordings. */
    protected abstract fun spoolDir(context: Context): File

    /**
     * This is lazy because context is null until the provider is attached. It is built on the
     * first call.
     */
    private val check: CallerCheck by lazy {
        CallerCheck(callers, AndroidCallerPackages(context!!.packageManager))
    }

    /**
     * The spool folder is resolved once and reused for the provider's life.
     */
    private val served: Recordings by lazy {
        val dir = spoolDir(context!!)
        Recordings(Spool(dir), Delivered.beside(dir))
    }

    /**
     * Nothing is built here; the lazy fields need the attached context.
     */
    override fun onCreate(): Boolean = true

    /**
     * Binder.getCallingUid names the remote caller only while an IPC call is being handled. That
     * is why each entry point calls this first.
     */
    private fun admitted() = check.require(Binder.getCallingUid())

    // recordings/<a>/<b> gives the key "<a>/<b>"; any other shape gives null
    private fun keyOf(uri: Uri): String? {
        val seg = uri.pathSegments
        // Only recordings/<a>/<b> passes. recordings/<a> and deeper paths give null.
        if (seg.size != 3 || seg[0] != Plugin.RECORDINGS) return null
        return "${seg[1]}/${seg[2]}"
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        admitted()
        // Only the collection URI lists. A single recording's URI is rejected here.
        if (uri.pathSegments != listOf(Plugin.RECORDINGS)) throw IllegalArgumentException("unknown path: $uri")
        val cursor = MatrixCursor(Row.COLUMNS)
        served.rows().forEach { cursor.addRow(it.cells()) }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        admitted()
        // Any mode but "r", including "rw", is refused before the key is looked up.
        if (mode != "r") throw SecurityException("recordings are read-only")
        val key = keyOf(uri)
        val file = key?.let { served.file(it) } ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        admitted()
        val key = keyOf(uri)
        // The count is 1 if the recording was removed, and 0 for an unknown key or a malformed
        // path.
        return if (key != null && served.delete(key)) 1 else 0
    }

    /**
     * This answers without the caller check and gives no MIME type for any URI.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("a plugin's recordings are read and deleted, never written")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException("a plugin's recordings are read and deleted, never written")
}
