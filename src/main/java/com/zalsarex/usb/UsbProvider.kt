package com.zalsarex.usb

import android.content.Context
import com.zalsarex.plugin.AllowedCallers
import com.zalsarex.plugin.RecordingsProvider
import java.io.File

/**
 * Serves the recordings staged in this app's spool folder to the allowed caller
 * packages, identified by package name and signing certificate SHA-256.
 */
class UsbProvider : RecordingsProvider() {
    override fun spoolDir(context: Context): File = UsbPaths.spoolDir(context)
    /**
     * Two comma-separated package names share one signing-certificate SHA-256 digest; as a getter,
     * it is re-parsed on every access.
     */
    override val callers: AllowedCallers get() = AllowedCallers.parse(BuildConfig.PLUGIN_CALLERS, BuildConfig.PLUGIN_CALLER_CERTS)
}
