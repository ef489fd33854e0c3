package com.zalsarex.usb

import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsbActivityTest {
    @Test
    fun statusWithNoDrive() {
        val activity = Robolectric.buildActivity(UsbActivity::class.java).setup().get()
        val views = mutableListOf<View>()
        fun walk(v: View) {
            views += v
            if (v is android.view.ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(activity.window.decorView)
        val status = views.filterIsInstance<TextView>().joinToString("\n") { it.text }
        assertTrue(status, "No USB recorder is plugged in." in status)
        assertTrue(status, "Not copied yet." in status)
        val copy = views.filterIsInstance<Button>().single { it.text == "Copy now" }
        assertEquals(View.GONE, copy.visibility)
    }
}
