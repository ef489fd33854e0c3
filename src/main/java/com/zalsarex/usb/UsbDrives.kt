package com.zalsarex.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import java.io.IOException
import java.time.ZoneId
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/** The USB drives plugged into the phone, and the way to one of them. */
object UsbDrives {
    /** The action of the broadcast that brings Android's answer to a permission request. */
    private const val PERMISSION = "com.zalsarex.usb.USB_PERMISSION"

    fun manager(c: Context): UsbManager = c.getSystemService(Context.USB_SERVICE) as UsbManager

    /** The plugged devices that carry a Bulk-Only mass-storage interface. */
    fun attached(c: Context): List<UsbDevice> =
        manager(c).deviceList.values.filter { BulkOnly.storage(it) != null }

    /** The attached drives this app may open. */
    fun readable(c: Context): List<UsbDevice> = attached(c).filter(manager(c)::hasPermission)

    fun name(device: UsbDevice): String = device.productName ?: device.deviceName

    /** Asks Android's permission for [device]; true when the person allowed it. */
    suspend fun ask(c: Context, device: UsbDevice): Boolean = suspendCancellableCoroutine { k ->
        val app = c.applicationContext
        val answer = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                app.unregisterReceiver(this)
                k.resume(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
            }
        }
        val filter = IntentFilter(PERMISSION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(answer, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            app.registerReceiver(answer, filter)
        }
        k.invokeOnCancellation { app.unregisterReceiver(answer) }
        // Mutable, so that Android can add the device and its answer to the intent.
        val intent = Intent(PERMISSION).setPackage(app.packageName)
        manager(app).requestPermission(
            device,
            PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
        )
    }

    /** Opens the first readable drive and runs [block] on it off the main thread, closing it after. */
    suspend fun <T> first(c: Context, log: (String) -> Unit, block: suspend (UsbSession) -> T): T =
        withContext(Dispatchers.IO) {
            val device = readable(c).firstOrNull()
                ?: throw IOException("no USB recorder that this app may read is plugged in")
            val blocks = BulkOnly.open(manager(c), device)
            val volume = try {
                Volumes.open(blocks, ZoneId.systemDefault())
            } catch (e: Exception) {
                blocks.close()
                throw e
            }
            UsbSession(UsbDrive(device, blocks, volume), log).use { block(it) }
        }
}
