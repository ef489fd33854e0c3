/*
 * Runs one Pull from the drive into the spool, handing it the delivered keys. It returns Pull's
 * recordings and passes on the listing callback, which does nothing by default.
 */
package com.zalsarex.usb

import com.zalsarex.plugin.Delivered
import us.mellalio.pocketbridge.Pull
import us.mellalio.pocketbridge.Recording
import us.mellalio.pocketbridge.Source
import us.mellalio.pocketbridge.Spool

/** Copies new recordings off the USB drive into the spool. */
class UsbCopy(
    private val drive: Source,
    private val spool: Spool,
    private val delivered: Delivered,
    private val log: (String) -> Unit,
    private val listed: suspend (List<Recording>) -> Unit = {},
) {
    suspend fun run(): List<Recording> =
        Pull(drive, spool, delivered.keys(), log, from = "the USB recorder", listed = listed).run()
}
