package com.zalsarex.plugin

import java.io.Closeable
import java.io.InputStream
import us.mellalio.pocketbridge.DeviceUnavailable

/** A plugin's recording store: list, read, delete, like files in a folder. */
interface PluginChannel : Closeable {
    @Throws(DeviceUnavailable::class)
    fun rows(): List<Row>

    @Throws(DeviceUnavailable::class)
    fun open(key: String): InputStream

    @Throws(DeviceUnavailable::class)
    fun delete(key: String): Boolean
}
