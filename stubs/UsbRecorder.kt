// Stand-in for the USB voice recorder, a device that cannot be had here: plugging one in adds to
// Robolectric's UsbManager a UsbDevice with one Bulk-Only mass-storage interface, backed by a card
// image file that RecorderConnection reads and writes.
package stubs

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.File
import org.robolectric.shadow.api.Shadow

object UsbRecorder {
    /** The card image behind each plugged recorder, by device name. */
    internal val images = HashMap<String, File>()

    private var plugged = 0

    /** Plugs in a recorder holding [image]; [allowed] says whether this app already may open it. */
    fun plug(c: Context, image: File, allowed: Boolean, product: String = "Voice Recorder"): UsbDevice {
        val storage = UsbInterface(0, 0, "Mass Storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50)
        storage.setEndpoints(
            arrayOf(
                UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
            ),
        )
        val config = UsbConfiguration(1, "Default", 0x80, 50)
        config.setInterfaces(arrayOf(storage))
        val name = "/dev/bus/usb/001/%03d".format(++plugged + 1)
        val device = UsbDevice.Builder(
            name, 0x1234, 0x5678, 0, 0, 0, "Recorder Maker", product, "1.00",
            arrayOf(config), "SERIAL$plugged", false, false, false, false, false,
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String) = "SERIAL$plugged"
        })
        images[name] = image
        usb(c).addOrUpdateUsbDevice(device, allowed)
        return device
    }

    fun unplug(c: Context, device: UsbDevice) {
        images.remove(device.deviceName)
        usb(c).removeUsbDevice(device)
    }

    /** Forgets every recorder, plugged or not, and the dialog's answer. */
    fun reset(c: Context) {
        UsbManagerDialog.answer = true
        for (device in (c.getSystemService(Context.USB_SERVICE) as UsbManager).deviceList.values.toList()) unplug(c, device)
    }

    private fun usb(c: Context): UsbManagerDialog =
        Shadow.extract(c.getSystemService(Context.USB_SERVICE) as UsbManager)
}
