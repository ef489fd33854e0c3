/*
 * Copies recordings from the first readable USB drive into the spool on an IO scope that outlives
 * any activity. While the drive is listed, it records how many recordings and seconds it found and
 * may set the recorder's clock. At the end it logs either the copied count or the failure.
 */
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
import us.mellalio.pocketbridge.key

/** Copies the recorder into the spool in the background. */
object UsbCopyWorker {
    /** Outlives the activity that starts a copy. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Returns the launched job at once, so a caller that must wait for the copy has to join it.
     */
    fun copyNow(c: Context): Job {
        // Only the application context goes into the long-lived job, never the caller's own
        // context.
        val app = c.applicationContext
        val log = { line: String -> UsbState.log(app, line) }
        return scope.launch {
            try {
                val spoolDir = UsbPaths.spoolDir(app)
                val spool = Spool(spoolDir)
                val delivered = Delivered.beside(spoolDir)
                val copied = UsbDrives.first(app, log) { session ->
                    UsbCopy(session, spool, delivered, log, listed = { all ->
                        UsbState.setFound(app, all.size, all.sumOf { it.durationS.toLong() })
                        // The clock rules speak of recordings made since the last read: those never copied.
                        val taken = delivered.keys()
                        session.setClockIfWrong(all.filter { it.key !in taken && !spool.has(it) }, UsbState.lastCopy(app))
                    }).run()
                }
                // Runs only after the whole copy returned without throwing, so a failed read never
                // records a copy.
                UsbState.copied(app)
                log("Copied ${copied.size} recording(s) from the USB recorder")
            } catch (e: IOException) {
                // Only an IOException is caught and logged; any other exception ends this job
                // alone, as the scope's SupervisorJob keeps sibling copies running.
                log("Could not copy from the USB recorder: ${e.message}")
            }
        }
    }
}
