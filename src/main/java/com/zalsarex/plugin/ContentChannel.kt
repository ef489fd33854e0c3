/*
 * Lists, opens and deletes recordings through one provider client acquired at construction and
 * released by close. Each operation runs inside call, which turns a refusal or a stopped provider
 * into DeviceUnavailable.
 */
package com.zalsarex.plugin

import android.content.ContentProviderClient
import android.content.ContentResolver
import android.os.DeadObjectException
import android.os.ParcelFileDescriptor
import java.io.IOException
import java.io.InputStream
import us.mellalio.pocketbridge.DeviceUnavailable

/** The channel over the plugin's content provider, held through one
 * ContentProviderClient.
 */
class ContentChannel(resolver: ContentResolver, private val authority: String) : PluginChannel {

    /**
     * Construction fails when no provider answers for the authority, so an instance always holds a
     * client.
     */
    private val client: ContentProviderClient = resolver.acquireContentProviderClient(authority)
        ?: throw DeviceUnavailable("the plugin does not answer")

    /**
     * Other exceptions, such as the IOException from open, pass through unchanged.
     */
    private fun <T> call(what: String, block: () -> T): T {
        try {
            return block()
        } catch (refused: SecurityException) {
            throw DeviceUnavailable("the plugin refused ($what): ${refused.message}")
        } catch (died: DeadObjectException) {
            throw DeviceUnavailable("the plugin stopped ($what)")
        }
    }

    override fun rows(): List<Row> = call("list") {
        val c = client.query(Plugin.recordingsUri(authority), null, null, null, null)
        // A null cursor becomes DeviceUnavailable, not an empty list; use closes the cursor once
        // Row.all has read it.
        c?.use { Row.all(it) } ?: throw DeviceUnavailable("the plugin answered no list")
    }

    override fun open(key: String): InputStream = call("open $key") {
        val fd = client.openFile(Plugin.recordingUri(authority, key), "r")
            ?: throw IOException("the plugin has no file for $key")
        // Closing the returned stream also closes the descriptor.
        ParcelFileDescriptor.AutoCloseInputStream(fd)
    }

    override fun delete(key: String): Boolean = call("delete $key") {
        // True only when the provider reports at least one deleted row.
        client.delete(Plugin.recordingUri(authority, key), null, null) > 0
    }

    override fun close() {
        client.close()
    }
}
