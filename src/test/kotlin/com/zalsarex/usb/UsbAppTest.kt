/*
 * Drives the USB plugin's screens, background copy and provider through Robolectric, writing a
 * fresh exFAT card image before each test. Helpers read the activity's non-button text and its
 * buttons, tap and answer dialogs, then settle before returning. copy joins the worker's job,
 * spooled lists spooled files by extension, and onCard reads the image back through the same
 * volume code. The tests cover status as the drive is plugged and allowed, a refused permission,
 * spooling each recording once, setting the recorder's clock, freeing only what was taken, the
 * done link, and caller checks on the provider.
 */
package com.zalsarex.usb

import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.hardware.usb.UsbManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.zalsarex.plugin.Delivered
import com.zalsarex.plugin.Plugin
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowToast
import stubs.Audio
import stubs.Card
import stubs.CardFile
import stubs.SigningCertificates
import stubs.UsbManagerDialog
import stubs.UsbRecorder
import stubs.ZalsarexApp
import stubs.settle
import stubs.views
import us.mellalio.pocketbridge.Recording

/** The app's jobs, started as Android starts them, with the recorder and Zalsarex stand-ins. */
@RunWith(RobolectricTestRunner::class)
class UsbAppTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var image: File
    /**
     * TIME: fills bytes 0 to 4 and its time bytes 5 to 20, so everything from byte 21, the line
     * break and VOLUME, must survive a clock change unchanged.
     */
    private val settings = "TIME:08:00 01/01/2020\r\nVOLUME:5\r\n".toByteArray()
    /**
     * Lengths of 3 and 5 seconds for the two first recordings give the 8 seconds counted as found;
     * later joins the card only in the free test.
     */
    private val mp3 = CardFile("RECORD/REC0001.MP3", Audio.mp3(3), Instant.parse("2026-12-10T09:00:00Z"))
    private val aac = CardFile("RECORD/Meeting notes.aac", Audio.aac(5), Instant.parse("2026-12-11T10:30:00Z"))
    private val later = CardFile("RECORD/REC0003.MP3", Audio.mp3(2), Instant.parse("2026-12-12T08:00:00Z"))
    /**
     * The settings file sits on every card but is never spooled, so spooled keys stay mp3 and aac.
     */
    private val settingsFile = CardFile("SETTINGS.TXT", settings, Instant.parse("2026-01-01T00:00:00Z"))
    private val authority = "com.zalsarex.usb.dbg.recordings"

    @Before
    fun card() {
        UsbRecorder.reset(app)
        SigningCertificates.reset()
        ZalsarexApp.install(app)
        image = tmp.newFile("card.img")
        Card.write(image, Card.Format.EXFAT, listOf(mp3, aac, settingsFile))
    }

    private fun open(): ActivityController<UsbActivity> = Robolectric.buildActivity(UsbActivity::class.java).setup()

    private fun shown(c: ActivityController<UsbActivity>) = views(c.get().findViewById<View>(android.R.id.content)!!)

    /**
     * Joins every TextView that is not a Button with line breaks, so one contains check can span
     * neighbouring lines.
     */
    private fun status(c: ActivityController<UsbActivity>) =
        shown(c).filterIsInstance<TextView>().filter { it !is Button }.joinToString("\n") { it.text }

    /**
     * Finds hidden buttons too, so visibility is asserted separately; single fails if no button,
     * or more than one, has the text.
     */
    private fun button(c: ActivityController<UsbActivity>, text: String) =
        shown(c).filterIsInstance<Button>().single { it.text == text }

    private fun tap(c: ActivityController<UsbActivity>, text: String) {
        assertTrue(button(c, text).performClick())
        settle(c.get())
    }

    private fun answer(c: ActivityController<UsbActivity>, which: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
        settle(c.get())
    }

    /**
     * Blocks until the launched copy ends, so spool and state are final before any assertion.
     */
    private fun copy() = runBlocking { UsbCopyWorker.copyNow(app).join() }

    /** The spool's recordings by extension. */
    private fun spooled(): Map<String, ByteArray> = UsbPaths.spoolDir(app).walk().filter { it.isFile }
        .associate { it.extension to it.readBytes() }

    /**
     * Opens the image afresh on each call, so it reflects deletions and clock writes made through
     * the device.
     */
    private fun onCard(): Map<String, ByteArray> = Volumes.open(ImageDevice(image), ZoneId.systemDefault())
        .let { v -> v.files().associate { it.path to v.bytes(it) } }

    @Test
    fun statusScreenFollowsTheDrive() {
        val c = open()
        // Nothing is plugged and no copy has run yet.
        assertTrue(status(c).contains("No USB recorder is plugged in.\nNot copied yet."))
        assertEquals(View.GONE, button(c, "Copy now").visibility)
        assertEquals(View.GONE, button(c, "Allow the USB recorder").visibility)

        val device = UsbRecorder.plug(app, image, allowed = false)
        // Pausing and resuming makes the screen read the drive state again.
        c.pause().resume()
        assertTrue(status(c).contains("Voice Recorder is plugged in, waiting to be allowed."))
        assertEquals(View.VISIBLE, button(c, "Allow the USB recorder").visibility)
        assertEquals(View.GONE, button(c, "Copy now").visibility)
        assertEquals(View.GONE, button(c, "Free the USB recorder").visibility)

        // Replugged as a separate device that is already allowed.
        UsbRecorder.unplug(app, device)
        UsbRecorder.plug(app, image, allowed = true)
        copy()
        c.pause().resume()
        val text = status(c)
        assertTrue(text, text.contains("Voice Recorder is plugged in.\nLast copy: "))
        // The settings file is not counted, only the two recordings.
        assertTrue(text, text.contains("2 recordings on the drive when it was last read."))
        assertTrue(text, text.contains("2 recording(s) waiting for Zalsarex"))
        assertTrue(text, text.contains("Copied 2 recording(s) from the USB recorder"))
        assertEquals(View.VISIBLE, button(c, "Copy now").visibility)
        assertEquals(View.VISIBLE, button(c, "Free the USB recorder").visibility)
        assertEquals(View.GONE, button(c, "Allow the USB recorder").visibility)
    }

    @Test
    fun allowCopiesAtOnceOrShowsTheRefusal() {
        UsbRecorder.plug(app, image, allowed = false)
        val c = open()
        // The next permission request comes back refused, so nothing may be spooled.
        UsbManagerDialog.answer = false
        tap(c, "Allow the USB recorder")
        assertTrue(status(c).contains("Access to Voice Recorder was not allowed: "))
        assertTrue(spooled().isEmpty())

        // The second request is granted and the same tap copies at once, without Copy now.
        tap(c, "Allow the USB recorder")
        assertEquals(setOf("mp3", "aac"), spooled().keys)
        assertNotEquals(0L, UsbState.lastCopy(app))
    }

    @Test
    fun copyNowSpoolsEachRecordingOnceAndSetsTheClock() {
        UsbRecorder.plug(app, image, allowed = true)
        val c = open()
        tap(c, "Copy now")
        assertArrayEquals(mp3.bytes, spooled().getValue("mp3"))
        assertArrayEquals(aac.bytes, spooled().getValue("aac"))
        // Two recordings and 3 + 5 = 8 seconds, recorded while listing.
        assertEquals(2 to 8L, UsbState.found(app))

        // The first read sets the clock: only the time after TIME: changes.
        val clock = onCard().getValue("SETTINGS.TXT")
        // Skips the 5 bytes of TIME: and takes the 16 characters of time and date after it.
        val time = String(clock, 5, 16, Charsets.ISO_8859_1)
        assertTrue(time, Regex("\\d\\d:\\d\\d \\d\\d/\\d\\d/\\d{4}").matches(time))
        assertNotEquals("08:00 01/01/2020", time)
        assertArrayEquals(settings.copyOfRange(21, settings.size), clock.copyOfRange(21, clock.size))

        // Both recordings are already spooled, so this read copies none.
        copy()
        assertTrue(UsbState.lines(app).last().endsWith("Copied 0 recording(s) from the USB recorder"))
        // Recordings copied at an earlier read say nothing of the clock: it is not set again.
        assertArrayEquals(clock, onCard().getValue("SETTINGS.TXT"))
        assertEquals(1, UsbState.lines(app).count { "Set the clock" in it })

        // A new recording dated before the last copy comes from a clock that came back early.
        val early = CardFile("RECORD/REC0004.MP3", Audio.mp3(1), Instant.parse("2020-03-01T12:00:00Z"))
        // The added recording was never copied and is dated before the last copy, which counts
        // against the clock.
        Card.write(image, Card.Format.EXFAT, listOf(mp3, aac, early, settingsFile))
        copy()
        assertEquals(2, UsbState.lines(app).count { "Set the clock" in it })
        // The expected label is built the way the app names a recording from its start time.
        val label = Recording.startingAt(early.created.toEpochMilli(), 1, "mp3").label
        assertTrue(UsbState.lines(app).any { "Its recording of $label is dated before the plugin last read it" in it })

        // Taken by Zalsarex, so delivered: never copied again.
        ZalsarexApp.takeAll(app)
        copy()
        // Delivered keys are skipped even while the recordings are still on the card.
        assertTrue(spooled().isEmpty())
        assertTrue(UsbState.lines(app).last().endsWith("Copied 0 recording(s) from the USB recorder"))
    }

    @Test
    fun attachingCopiesAndCloses() {
        val device = UsbRecorder.plug(app, image, allowed = true)
        val attach = Robolectric.buildActivity(
            UsbAttachActivity::class.java,
            Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device),
        ).setup().get()
        // The attach activity finishes at once while its copy goes on, so settle is given no
        // activity.
        assertTrue(attach.isFinishing)
        settle(null)
        assertEquals(setOf("mp3", "aac"), spooled().keys)
    }

    @Test
    fun freeDeletesExactlyWhatZalsarexTook() {
        UsbRecorder.plug(app, image, allowed = true)
        val c = open()
        copy()
        tap(c, "Free the USB recorder")
        // Nothing has been taken yet, so free deletes nothing and shows no dialog.
        assertTrue(status(c).contains("Nothing to free: none of the 2 recordings on the drive"))

        ZalsarexApp.takeAll(app)
        // later is new and untaken, so it must survive the free.
        Card.write(image, Card.Format.EXFAT, listOf(mp3, aac, later, settingsFile))
        tap(c, "Free the USB recorder")
        val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        // Counts only the 2 taken recordings of the 3 on the drive, and asks before deleting.
        assertTrue(message, message.startsWith("2 recordings of the 3 on the drive"))
        answer(c, DialogInterface.BUTTON_NEGATIVE)
        // Declining leaves all four files, settings included.
        assertEquals(4, onCard().size)

        tap(c, "Free the USB recorder")
        answer(c, DialogInterface.BUTTON_POSITIVE)
        assertTrue(status(c).contains("Freed the USB recorder: 2 recordings deleted from it."))
        val left = onCard()
        // Only the untaken recording and the settings file remain.
        assertEquals(setOf("RECORD/REC0003.MP3", "SETTINGS.TXT"), left.keys)
        assertArrayEquals(later.bytes, left.getValue("RECORD/REC0003.MP3"))
    }

    @Test
    fun doneOpensTheApproveLinkOrToasts() {
        val c = open()
        tap(c, "Done — back to Zalsarex")
        // With the main app resolvable, Done starts the approve link for this package.
        assertEquals(Plugin.approveUri("com.zalsarex.usb.dbg"), shadowOf(app).nextStartedActivity.data)

        // Starting an activity no one resolves now throws, so Done shows a toast instead.
        shadowOf(app).checkActivities(true)
        tap(c, "Done — back to Zalsarex")
        assertEquals("Install the Zalsarex app first", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun providerServesZalsarexAlone() {
        UsbRecorder.plug(app, image, allowed = true)
        copy()
        val taken = ZalsarexApp.takeAll(app)
        // Each taken entry is found by extension, and its bytes match the card's.
        assertArrayEquals(mp3.bytes, taken.entries.single { it.key.ext == "mp3" }.value)
        assertArrayEquals(aac.bytes, taken.entries.single { it.key.ext == "aac" }.value)
        // Every taken key is recorded as delivered beside the spool.
        assertEquals(taken.keys.map { it.key }.toSet(), Delivered.beside(UsbPaths.spoolDir(app)).keys())
        assertTrue(spooled().isEmpty())

        val resolver = app.contentResolver
        val list = Plugin.recordingsUri(authority)
        val one = Plugin.recordingUri(authority, "2026-12-10/x")
        // This app itself is no listed caller, nor is a listed package without the certificate.
        assertThrows(SecurityException::class.java) { resolver.query(list, null, null, null, null) }
        shadowOf(app.packageManager).setPackagesForUid(10_999, "com.zalsarex")
        ShadowBinder.setCallingUid(10_999)
        assertThrows(SecurityException::class.java) { resolver.query(list, null, null, null, null) }

        // The registered main app's uid passes the caller check, so the assertions that follow
        // reach the operations themselves.
        ShadowBinder.setCallingUid(ZalsarexApp.UID)
        // Insert and update are unsupported, write access is a security refusal, and an unknown
        // path segment is an argument error.
        assertThrows(UnsupportedOperationException::class.java) { resolver.insert(list, ContentValues()) }
        assertThrows(UnsupportedOperationException::class.java) { resolver.update(list, ContentValues(), null, null) }
        assertThrows(SecurityException::class.java) { resolver.openFileDescriptor(one, "rw") }
        assertThrows(IllegalArgumentException::class.java) {
            resolver.query(list.buildUpon().appendPath("other").build(), null, null, null, null)
        }
        // A key that is not spooled deletes nothing and reports 0.
        assertEquals(0, resolver.delete(one, null, null))
    }

    @Test
    fun aCommandTheRecorderFailsNamesItsSenseKey() {
        val device = UsbRecorder.plug(app, image, allowed = true)
        // Block number blocks lies one past the last block, so the recorder refuses the read.
        BulkOnly.open(UsbDrives.manager(app), device).use { drive ->
            val e = assertThrows(IOException::class.java) { drive.read(drive.blocks, 1, ByteArray(drive.blockSize)) }
            // The message names the sense key and code pair that the recorder sent.
            assertTrue(e.message, e.message!!.contains("sense key 5, code 21/00"))
            // The drive still answers after a refusal.
            drive.read(0, 1, ByteArray(drive.blockSize))
        }
    }
}
