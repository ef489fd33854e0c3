package com.zalsarex.usb

import android.os.Bundle
import androidx.activity.ComponentActivity

/** Starts a copy right away, then closes. */
class UsbAttachActivity : ComponentActivity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        UsbCopyWorker.copyNow(this)
        finish()
    }
}
