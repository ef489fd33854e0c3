// The start: a phone, run by Robolectric, with this app installed, the Zalsarex app stand-in
// beside it and a recorder stand-in to plug in. It is not a test; the README runs it with
//   mvn test -Dtest=Phone -Dsurefire.failIfNoSpecifiedTests=false -Dsteps="open; plug; ..." [-Dcard=IMAGE]
// and it prints what the screen shows after each step.
package stubs

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.zalsarex.usb.UsbActivity
import com.zalsarex.usb.UsbAttachActivity
import com.zalsarex.usb.UsbCopyWorker
import com.zalsarex.usb.UsbState
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class Phone {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        UsbRecorder.reset(app)
        SigningCertificates.reset()
        ZalsarexApp.install(app)
        val card = System.getProperty("card")?.takeIf { it.isNotBlank() }?.let(::File)
            ?: File("target/phone-card.img").also { defaultCard(it) }
        println("Card: $card")
        var device: UsbDevice? = null
        var controller: ActivityController<UsbActivity>? = null
        var logged = 0
        var toasts = 0
        for (step in System.getProperty("steps", "open").split(';').map(String::trim).filter(String::isNotEmpty)) {
            println("\n> $step")
            val screen = controller?.get()
            when (step) {
                // Android asks over the screen which app should open the recorder; the person
                // dismisses it, and the screen comes back.
                "plug" -> {
                    device = UsbRecorder.plug(app, card, allowed = false)
                    controller?.pause()?.resume()
                }
                "attach" -> {
                    device = UsbRecorder.plug(app, card, allowed = true)
                    Robolectric.buildActivity(
                        UsbAttachActivity::class.java,
                        Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device),
                    ).setup()
                }
                "unplug" -> device?.let { UsbRecorder.unplug(app, it) }.also { device = null }
                "open" -> controller = controller?.pause()?.resume() ?: Robolectric.buildActivity(UsbActivity::class.java).setup()
                "deny" -> UsbManagerDialog.answer = false
                "zalsarex" -> for ((row, bytes) in ZalsarexApp.takeAll(app)) {
                    println("Zalsarex took ${row.key}.${row.ext}: ${row.durationS} s, ${bytes.size} bytes read")
                }
                else -> if (!press(step, screen)) println("No \"$step\" on the screen")
            }
            settle(controller?.get())
            controller?.get()?.let { println(shown(it)) }
            dialog()?.let { d ->
                println("Dialog: ${shadowOf(d).title}\n  ${shadowOf(d).message}")
                println("  [" + listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)
                    .mapNotNull { d.getButton(it)?.text }.joinToString("] [") + "]")
            }
            if (ShadowToast.shownToastCount() > toasts) println("Toast: ${ShadowToast.getTextOfLatestToast()}")
            toasts = ShadowToast.shownToastCount()
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("Started: ${it.action} ${it.data}") }
            val lines = UsbState.lines(app)
            lines.drop(logged.coerceAtMost(lines.size)).forEach { println("Log: $it") }
            logged = lines.size
        }
    }

    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    /** Taps the button of that text in the open dialog, else on the screen. */
    private fun press(text: String, screen: UsbActivity?): Boolean {
        dialog()?.let { d ->
            listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE).map { d.getButton(it) }
                .firstOrNull { it?.text == text }?.let { return it.performClick() }
        }
        val button = screen?.let { views(it.findViewById<View>(android.R.id.content)!!) }.orEmpty().filterIsInstance<Button>()
            .firstOrNull { it.text == text && it.visibility == View.VISIBLE } ?: return false
        return button.performClick()
    }

    private fun shown(screen: UsbActivity): String = views(screen.findViewById<View>(android.R.id.content)!!)
        // The log, a selectable text, is printed from UsbState line by line instead.
        .filter { it.visibility == View.VISIBLE && it is TextView && !it.isTextSelectable }
        .joinToString("\n") { if (it is Button) "[${it.text}]" else (it as TextView).text.toString() }
}

fun views(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

/**
 * Idles the main looper until the copies UsbCopyWorker runs are done, and the coroutines of
 * [screen] are done or wait on an open dialog.
 */
fun settle(screen: ComponentActivity?) {
    val field = UsbCopyWorker::class.java.getDeclaredField("scope").apply { isAccessible = true }
    val copies = (field.get(UsbCopyWorker) as CoroutineScope).coroutineContext[Job]!!
    val deadline = System.currentTimeMillis() + 60_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        val asking = ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true
        val working = screen?.lifecycleScope?.coroutineContext?.get(Job)?.children?.any { it.isActive } == true
        if (copies.children.none { it.isActive } && (!working || asking)) return
        Thread.sleep(5)
    }
    error("the app is still working after a minute")
}

/** An exFAT card with three recordings of different lengths and a clock setting file. */
fun defaultCard(image: File) {
    val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
    image.parentFile?.mkdirs()
    Card.write(
        image, Card.Format.EXFAT,
        listOf(
            CardFile("RECORD/REC0001.MP3", Audio.mp3(3), now.minus(2, ChronoUnit.DAYS)),
            CardFile("RECORD/REC0002.MP3", Audio.mp3(7), now.minus(26, ChronoUnit.HOURS)),
            CardFile("RECORD/Meeting notes.aac", Audio.aac(5), now.minus(3, ChronoUnit.HOURS)),
            CardFile("SETTINGS.TXT", "TIME:08:00 01/01/2020\r\nVOLUME:5\r\n".toByteArray(), now.minus(30, ChronoUnit.DAYS)),
        ),
    )
}
