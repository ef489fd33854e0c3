// Stand-in for Android's USB permission dialog: UsbManager.requestPermission answers as the dialog
// does once the person taps, granting unless [answer] was set to no, and sends the PendingIntent
// with the device and the answer.
package stubs

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

@Implements(UsbManager::class)
class UsbManagerDialog : ShadowUsbManager() {
    @Implementation
    protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        val granted = answer
        answer = true
        if (granted) grantPermission(device)
        pi.send(
            RuntimeEnvironment.getApplication(), 0,
            Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted),
        )
    }

    companion object {
        /** The person's next answer: true allows. */
        @JvmStatic
        var answer = true
    }
}
