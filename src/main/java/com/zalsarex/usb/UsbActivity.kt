package com.zalsarex.usb

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.zalsarex.plugin.Delivered
import com.zalsarex.plugin.Plugin
import com.zalsarex.plugin.backToZalsarex
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import us.mellalio.pocketbridge.Spool
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume

class UsbActivity : ComponentActivity() {
    private lateinit var status: TextView
    private lateinit var allow: Button
    private lateinit var copy: Button
    private lateinit var free: Button
    private lateinit var done: Button
    private lateinit var log: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dp = resources.displayMetrics.density
        status = textView(dp, 16f)
        allow = Button(this).apply {
            text = "Allow the USB recorder"
            // One tap raises the Android permission dialog.
            setOnClickListener { allowNow() }
        }
        copy = Button(this).apply {
            // Copies what is on the drive right now.
            text = "Copy now"
            setOnClickListener {
                UsbCopyWorker.copyNow(this@UsbActivity)
                show("Copying: see the log below.")
            }
        }
        free = Button(this).apply {
            // Done from the connected drive.
            text = "Free the USB recorder"
            setOnClickListener { freeNow() }
        }
        done = Button(this).apply {
            // Hands the task back to the Zalsarex app.
            text = "Done — back to Zalsarex"
            setOnClickListener { backToApp() }
        }
        log = textView(dp, 12f).apply { setTextIsSelectable(true) }
        val scroll = ScrollView(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Sizes are in dp, so at density 2.0 this is 40 px at the sides and 48 px at top and
            // bottom.
            setPadding((20 * dp).toInt(), (24 * dp).toInt(), (20 * dp).toInt(), (24 * dp).toInt())
        }
        root.addView(textView(dp, 22f).apply { text = "USB recorder" })
        root.addView(status)
        root.addView(allow)
        root.addView(copy)
        root.addView(free)
        root.addView(done)
        root.addView(log)
        scroll.addView(root)
        setContentView(scroll)
    }

    private fun textView(dp: Float, size: Float) = TextView(this).apply {
        textSize = size
        setPadding(0, (8 * dp).toInt(), 0, (8 * dp).toInt())
    }

    override fun onResume() {
        super.onResume()
        // May return right after being allowed, from the Android permission dialog.
        show(null)
    }

    private fun backToApp() {
        // A false result means the Zalsarex app could not be opened.
        if (!Plugin.backToZalsarex(this)) {
            Toast.makeText(this, "Install the Zalsarex app first", Toast.LENGTH_LONG).show()
        }
    }

    private fun allowNow() {
        // Takes the first plugged-in drive that still lacks permission. If every drive is allowed,
        // or none is plugged in, it only refreshes the status.
        val device = UsbDrives.attached(this).firstOrNull { !UsbDrives.manager(this).hasPermission(it) }
            ?: return show(null)
        lifecycleScope.launch {
            val granted = UsbDrives.ask(this@UsbActivity, device)
            // A granted drive starts copying at once, without a second tap.
            if (granted) UsbCopyWorker.copyNow(this@UsbActivity)
            show(if (granted) null else "Access to ${UsbDrives.name(device)} was not allowed: Android needs it to read the drive.")
        }
    }

    private fun freeNow() {
        show("Reading the USB recorder...")
        lifecycleScope.launch {
            try {
                // What Zalsarex has taken so far, found beside the drive's spool folder.
                val delivered = Delivered.beside(UsbPaths.spoolDir(this@UsbActivity))

                // First pass, for the numbers: nothing is deleted from the drive yet, because
                // the operator has to see what they are about to lose and say yes.
                val plan = UsbDrives.first(
                    this@UsbActivity, this@UsbActivity::line,
                    { freeableFromDrive(it, delivered).first },
                )

                // Stops before asking, so the dialog never offers to delete zero recordings.
                if (plan.safe.isEmpty()) {
                    return@launch show("Nothing to free: none of the " + counted(plan.onDrive, "recording") +
                        " on the drive has been taken by Zalsarex and saved to Google Drive yet.")
                }
                // A refusal only refreshes the status; nothing was deleted in the first pass.
                if (!confirm(plan)) return@launch show(null)

                // Second pass, for the work: deletes from the drive what the plan found safe.
                val deleted = UsbDrives.first(
                    this@UsbActivity, this@UsbActivity::line,
                    { free(it, delivered, plan) },
                )
                // The count goes to the kept log as well as the status, which the next refresh
                // overwrites.
                line("Freed the USB recorder: " + counted(deleted.size, "recording") + " deleted")
                show("Freed the USB recorder: " + counted(deleted.size, "recording") + " deleted from it.")
            } catch (e: CancellationException) {
                // Cancellation is passed on, not reported as a failure.
                throw e
            } catch (e: IOException) {
                // Only IOException is shown in the status. Other failures are not caught here and
                // end the coroutine.
                show("Could not free the USB recorder: ${e.message}")
            }
        }
    }

    // Suspends until the operator answers, so the deletion cannot run before there is an answer.
    private suspend fun confirm(plan: Freeable): Boolean = suspendCancellableCoroutine { k ->
        val never = plan.onDrive - plan.safe.size
        // Each path out of the dialog resumes once: delete gives true, keep gives false, and
        // cancelling it with back or an outside tap also counts as keep.
        val dialog = AlertDialog.Builder(this@UsbActivity)
            .setTitle("Free the USB recorder?")
            .setMessage(
                counted(plan.safe.size, "recording") + " of the " + plan.onDrive + " on the drive will be " +
                    "deleted from it for good. Zalsarex has taken them, and they are in your Google Drive." +
                    if (never > 0) {
                        " The other " + never + " stay on the drive: Zalsarex has not taken them yet."
                    } else ""
            )
            .setPositiveButton("Delete from the drive") { _, _ -> k.resume(true) }
            .setNegativeButton("Keep them") { _, _ -> k.resume(false) }
            .setOnCancelListener { k.resume(false) }
            .create()
        // The dialog goes away if the coroutine is cancelled while it is up.
        k.invokeOnCancellation { dialog.dismiss() }
        dialog.show()
    }

    // Adds a line to the USB log.
    fun line(text: String) = UsbState.log(this, text)

    /** What the drive holds that Zalsarex has taken ([Pair.first], the plan), and its planner. */
    private suspend fun freeableFromDrive(drive: UsbSession, delivered: Delivered) =
        UsbFree(drive, delivered, ::line).let { it.plan() to it }

    /** Deletes from the drive what [plan] found safe and still is. */
    private suspend fun free(drive: UsbSession, delivered: Delivered, plan: Freeable) =
        UsbFree(drive, delivered, ::line).run(plan.safe)

    private fun counted(n: Int, what: String) = "$n $what" + if (n == 1) "" else "s"

    private fun show(problem: String?) {
        val attached = UsbDrives.attached(this)
        val ready = UsbDrives.readable(this)
        // Zero means no copy has finished yet.
        val last = UsbState.lastCopy(this)
        // What was on the drive last time it was read.
        val onDrive = UsbState.found(this)
        val unsent = Spool(UsbPaths.spoolDir(this)).all().size
        // A null problem or unknown drive contents drop their line instead of printing "null".
        status.text = listOfNotNull(
            problem,
            when {
                attached.isEmpty() -> "No USB recorder is plugged in."
                // A plugged-in drive that cannot be read is shown as waiting for permission.
                ready.isEmpty() -> UsbDrives.name(attached.first()) + " is plugged in, waiting to be allowed."
                else -> UsbDrives.name(ready.first()) + " is plugged in."
            },
            if (last == 0L) "Not copied yet." else "Last copy: " + Clocks.shown(last),
            onDrive?.let { counted(it.first, "recording") + " on the drive when it was last read." },
            "$unsent recording(s) waiting for Zalsarex to take them.",
            "Zalsarex copies them to your Google Drive once you approve this plugin there (Settings, External recorders, Add). " +
                "Free the USB recorder deletes from the drive only what Zalsarex has taken.",
        ).joinToString("\n")
        // Shown only when a drive is plugged in but none can be read yet.
        allow.visibility = if (attached.isNotEmpty() && ready.isEmpty()) View.VISIBLE else View.GONE
        copy.visibility = if (ready.isEmpty()) View.GONE else View.VISIBLE
        // Freeing needs a readable drive, just as copying does, so both buttons show and hide
        // together.
        free.visibility = copy.visibility
        // Only the newest 15 log lines are shown.
        log.text = UsbState.lines(this).takeLast(15).joinToString("\n")
    }
}
