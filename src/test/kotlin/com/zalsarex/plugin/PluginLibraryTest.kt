/*
 * Tests the plugin contract from both sides under Robolectric. It covers finding this build's
 * recordings provider, the content channel that turns every failure into DeviceUnavailable, the
 * row format and its rules for valid keys, and the app-side link reading a test provider. It also
 * covers parsing allowed callers and checking a uid against them. Signing certificates are reset
 * before each test, so a package signed in one test stays unsigned in the next.
 */
package com.zalsarex.plugin

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import stubs.SigningCertificates
import us.mellalio.pocketbridge.DeviceUnavailable
import us.mellalio.pocketbridge.Recording

/** The plugin contract, from the app's side and from a plugin's. */
@RunWith(RobolectricTestRunner::class)
class PluginLibraryTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lowercase hex, used as the expected parsed form and, uppercased and split into
     * colon-separated pairs, as the raw input.
     */
    private val cert = "895e22285320b5ccbc3f287083e285b3ec86ead138fa69fed96f40640e3c69d3"

    @Before
    fun reset() = SigningCertificates.reset()

    @Test
    fun installedFindsThisAppsProvider() {
        // single() fails unless exactly one plugin provider is found, with this debug build's
        // package, authority and label.
        val found = Plugins.installed(app.packageManager).single()
        assertEquals("com.zalsarex.usb.dbg", found.packageName)
        assertEquals("com.zalsarex.usb.dbg.recordings", found.authority)
        assertEquals("USB recorder", found.label)
    }

    @Test
    fun contentChannelFailsAsDeviceUnavailable() {
        // An authority with no provider fails when the channel is built, before any query is sent.
        assertThrows(DeviceUnavailable::class.java) { ContentChannel(app.contentResolver, "no.such.plugin") }
        // This app's own uid is not a listed caller, so the plugin refuses it.
        ContentChannel(app.contentResolver, "com.zalsarex.usb.dbg.recordings").use { channel ->
            assertThrows(DeviceUnavailable::class.java) { channel.rows() }
            // Delete is refused like listing, so an unlisted caller can neither read nor remove.
            assertThrows(DeviceUnavailable::class.java) { channel.delete("2026-12-10/x") }
        }
    }

    @Test
    fun rowsTurnBackIntoRecordingsOrNull() {
        val cursor = MatrixCursor(Row.COLUMNS)
        // The key splits at its one slash into the Recording's day and name; the 3 and the
        // extension carry over, and the start stays the row's 1000 ms.
        cursor.addRow(Row("2026-12-10/20261210090000UABC123", 1_000L, 3, "mp3", 10L, "").cells())
        val row = Row.all(cursor).single()
        assertEquals(Recording("2026-12-10", "20261210090000UABC123", 3, "mp3"), row.recording())
        assertEquals(1_000L, row.startMs)

        // Each key breaks one rule: no slash, two slashes, an undashed day, a space in the name,
        // or a dot-dot name.
        for (bad in listOf("2026-12-10", "2026-12-10/a/b", "20261210/x", "2026-12-10/a b", "2026-12-10/..")) {
            assertNull(bad, row.copy(key = bad).recording())
        }
        // An unaccepted extension also gives null, even with a valid key.
        assertNull(row.copy(ext = "wav").recording())
    }

    /** The app's door, answered by ChannelAnswers as the app wires it. */
    class Door : ContentProvider() {
        /**
         * The events answer depends on the time passed in: query passes 1000, so the link reads an
         * event from 1001 to 1002.
         */
        val answers = ChannelAnswers({ OwnerPrintAnswer("voice-1", floatArrayOf(0.5f, -2f)) }) { now ->
            listOf(EventTimes(now + 1, now + 2))
        }

        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor {
            // A fixed time keeps the events answer predictable across runs.
            val answer = answers.answer(uri.pathSegments, 1_000L)
            return MatrixCursor(answer.columns).apply { answer.rows.forEach { addRow(it) } }
        }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun appLinkReadsTheChannelsAnswers() {
        // With no provider registered, the link answers null instead of throwing.
        assertNull(ContentAppLink(app.contentResolver, "com.zalsarex").ownerPrint())

        // Registers Door under the authority that AppChannel derives from the main app's package
        // name.
        val door = Robolectric.setupContentProvider(Door::class.java, AppChannel.authority("com.zalsarex"))
        val link = ContentAppLink(app.contentResolver, "com.zalsarex")
        val print = link.ownerPrint()!!
        assertEquals("voice-1", print.model)
        assertArrayEquals(floatArrayOf(0.5f, -2f), print.vector, 0f)
        assertEquals(listOf(EventTimes(1_001L, 1_002L)), link.eventsAhead())
        // An owner_print path with an extra segment is rejected by the answers themselves.
        assertThrows(IllegalArgumentException::class.java) { door.answers.answer(listOf("owner_print", "x"), 0L) }
    }

    @Test
    fun allowedCallersParseAndAdmit() {
        // Package parsing trims spaces and drops empty items, while the uppercase, colon-separated
        // certificate comes out as plain lowercase hex.
        val allowed = AllowedCallers.parse(" com.zalsarex , ,com.zalsarex.dbg", cert.uppercase().chunked(2).joinToString(":"))
        assertEquals(setOf("com.zalsarex", "com.zalsarex.dbg"), allowed.packages)
        assertEquals(setOf(cert), allowed.certificates)
        // A malformed certificate string is refused when parsed.
        assertThrows(IllegalArgumentException::class.java) { AllowedCallers.parse("a", "abcd") }

        // A shared uid: one listed and signed package among others is enough.
        shadowOf(app.packageManager).setPackagesForUid(10_321, "other.app", "com.zalsarex")
        val check = CallerCheck(allowed, AndroidCallerPackages(app.packageManager))
        // Being listed is not enough while no package under uid 10321 is signed with the
        // certificate.
        assertThrows(SecurityException::class.java) { check.require(10_321) }
        SigningCertificates.sign("com.zalsarex", cert)
        // After signing, the one listed and signed package admits the shared uid, although an
        // unlisted package shares it.
        check.require(10_321)
        ShadowBinder.setCallingUid(10_321)
        // With the admitted uid calling, the channel returns an empty list rather than a refusal,
        // since nothing has been copied.
        ContentChannel(app.contentResolver, "com.zalsarex.usb.dbg.recordings").use { assertEquals(emptyList<Row>(), it.rows()) }
    }
}
