package com.zalsarex.usb

import android.content.Context
import com.zalsarex.plugin.Delivered
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import us.mellalio.pocketbridge.Spool

/** Copies the recorder into the spool in the background. */
object UsbCopyWorker {
    /** Outlives the activity that starts a copy. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun copyNow(c: Context): Job {
        val app = c.applicationContext
        val log = { line: String -> UsbState.log(app, line) }
        return scope.launch {
            try {
                val spoolDir = UsbPaths.spoolDir(app)
                val copied = UsbDrives.first(app, log) { session ->
                    UsbCopy(session, Spool(spoolDir), Delivered.beside(spoolDir), log, listed = { fresh ->
                        UsbState.setFound(app, fresh.size, fresh.sumOf { it.durationS.toLong() })
                        session.setClockIfWrong(fresh, UsbState.lastCopy(app))
                    }).run()
                }
                UsbState.copied(app)
                log("Copied ${copied.size} recording(s) from the USB recorder")
            } catch (e: IOException) {
                log("Could not copy from the USB recorder: ${e.message}")
            }
        }
    }
}
