package com.zalsarex.usb

import com.zalsarex.plugin.Delivered
import us.mellalio.pocketbridge.Recording
import us.mellalio.pocketbridge.key

/**
 * Frees storage on the USB recorder by deleting only recordings that have already been
 * delivered, and only those the user confirmed.
 */
class UsbFree(
    private val drive: Erasable,
    private val delivered: Delivered,
    private val log: (String) -> Unit = {},
) {
    // Only drive recordings whose key is among the delivered keys count as safe; onDrive
    // counts every recording.
    suspend fun plan(): Freeable {
        val copies = delivered.keys()
        val on = drive.recordings()
        return Freeable(
            onDrive = on.size,
            safe = on.filter { it.key in copies },
        )
    }

    /** Removes only confirmed recordings that are still delivered — re-checks the plan itself. */
    suspend fun run(confirmed: List<Recording>): List<Recording> {
        val keys = confirmed.map { it.key }.toSet()
        // Re-planning skips any confirmed recording that is no longer delivered or no longer on
        // the drive.
        val removed = plan().safe.filter { it.key in keys }
        for (rec in removed) {
            drive.delete(rec)
            log("Deleted the ${rec.label} recording from the USB recorder")
        }
        return removed
    }
}
