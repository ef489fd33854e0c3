package com.zalsarex.usb

import android.content.Context
import java.io.File

/**
 * The provider resolves its spool folder here too, so both use one location.
 */
object UsbPaths {
    /** The spool folder inside the app's files directory. */
    fun spoolDir(c: Context): File = File(c.filesDir, "spool")
}
