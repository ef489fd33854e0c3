/*
 * Unit tests for the spool, ADTS framing and trimming, a pull from a source, and the text helpers
 * for lengths, moments, recordings, calendar events and sidecars. The spool tests write 64 ms
 * frames and check which seals keep a recording and which drop it, and how a torn tail is
 * salvaged. They also check that a new Spool on the same folder finds a capture left unsealed.
 */
package us.mellalio.pocketbridge

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class PocketBridgeTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /** One ADTS frame of one block at 16 kHz: 64 ms. */
    private val frame = Adts.header(20, 16_000, 1) + ByteArray(20)

    /**
     * The sample rate and the continues flag stored with a capture.
     */
    private fun capture(continues: Boolean) =
        JSONObject().put(Sidecar.SAMPLE_RATE, 16_000).put(Sidecar.CONTINUES, continues)

    @Test
    fun spoolChunksSealSalvageAndCarry() {
        val spool = Spool(tmp.newFolder())
        // Planned recordings differ only in the last digit of their names.
        fun planned(n: Int) = Recording("2026-12-10", "2026121009000$n", 0, PHONE_EXT)

        val second = spool.begin(planned(1), capture(false)).apply { audio.writeBytes(frame) }
        // A seal at 16000 gives a recording of 1 second.
        val sealed = second.seal(16_000, ended = true)!!
        assertEquals(1, sealed.durationS)
        assertTrue(spool.has(sealed))
        val sidecar = JSONObject(spool.capture(sealed)!!)
        assertEquals(1, sidecar.getInt("duration_s"))
        assertTrue(sidecar.getBoolean("ended"))

        val short = spool.begin(planned(2), capture(false)).apply { audio.writeBytes(frame) }
        // At 8000 a capture that does not continue gives null, and its audio and capture data are
        // deleted.
        assertNull(short.seal(8_000, ended = true))
        assertFalse(short.audio.exists())
        assertNull(spool.capture(planned(2)))

        val continues = spool.begin(planned(3), capture(true)).apply { audio.writeBytes(frame) }
        // The same 8000 on a continuing capture still seals, at 1 second.
        assertEquals(1, continues.seal(8_000, ended = false)!!.durationS)
        // With no audio written, even a continuing capture seals to null.
        assertNull(spool.begin(planned(4), capture(true)).seal(0, ended = false))

        // A torn last frame is cut off; what stays is sealed as ended.
        val torn = spool.begin(planned(5), capture(true)).apply { audio.writeBytes(frame + frame + frame.copyOf(10)) }
        val salvaged = torn.salvage()!!
        // Two whole frames remain, since the 10-byte partial third is cut.
        assertEquals(2L * frame.size, spool.all().single { it.first.name == salvaged.name }.second.length())

        spool.begin(planned(6), capture(true)).audio.writeBytes(frame)
        // The only folder under the temporary root is the spool's, and a new Spool there finds
        // planned(6) still unsealed.
        val carried = Spool(tmp.root.listFiles()!!.single()).unsealed().single()
        assertTrue(carried.audio.name, carried.audio.name.startsWith(planned(6).name))
        // Sealed names 1, 3 and 5 remain: 2 was dropped, 4 sealed nothing and 6 is still open.
        assertEquals(listOf("20261210090001", "20261210090003", "20261210090005"), spool.all().map { it.first.name })
    }

    @Test
    fun adtsHeadersAndTrimming() {
        // 200 payload bytes, 44.1 kHz, two channels.
        val h = Adts.header(200, 44_100, 2)
        assertTrue(Adts.isHeader(h[0], h[1]))
        // In the ADTS table, sampling index 4 is 44100 Hz.
        assertEquals(4, (h[2].toInt() and 0x3C) shr 2)
        assertEquals(2, ((h[2].toInt() and 1) shl 2) or ((h[3].toInt() and 0xFF) shr 6))
        // The 13-bit frame length counts the 7-byte header, so 200 + 7 = 207.
        assertEquals(207, ((h[3].toInt() and 3) shl 11) or ((h[4].toInt() and 0xFF) shl 3) or ((h[5].toInt() and 0xFF) shr 5))

        val clip = frame + frame + frame
        // Drops leading frames that end by the given millisecond: at 100 and at 64 the first 64 ms
        // frame goes, at 63 none does.
        assertEquals(2 * frame.size, Adts.from(clip, 100).size)
        assertEquals(2 * frame.size, Adts.from(clip, 64).size)
        assertEquals(3 * frame.size, Adts.from(clip, 63).size)
        val noise = byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8)
        // Bytes without an ADTS header come back as the very same array.
        assertSame(noise, Adts.from(noise, 100))
    }

    @Test
    fun pullCopiesOldestFirstAndSkipsABadTransfer() {
        // The PH name fails in transit, and the 09-12 recording is excluded because its key is in
        // the set passed to Pull.
        val recs = listOf(
            Recording("2026-12-10", "20261210150000", 1),
            Recording("2026-12-10", "PH261210120000", 1),
            Recording("2026-12-10", "20261210090000", 1),
            Recording("2026-12-09", "20261209090000", 1),
        )
        val source = object : Source {
            override suspend fun recordings() = recs
            override suspend fun fetch(recording: Recording, progress: (Long, Long) -> Unit): ByteArray {
                if (recording.name == "PH261210120000") throw BadTransfer("torn")
                progress(5, 10)
                progress(10, 10)
                return ByteArray(10)
            }
        }
        val spool = Spool(tmp.newFolder())
        val lines = mutableListOf<String>()
        val reports = mutableListOf<Progress>()
        val copied = runBlocking {
            Pull(source, spool, setOf("2026-12-09/20261209090000"), { lines += it }, { reports += it }).run()
        }
        // Oldest first: 09:00, then 15:00; the PH recording, at 12:00, failed in between.
        assertEquals(listOf("20261210090000", "20261210150000"), copied.map { it.name })
        assertEquals(2, spool.all().size)
        assertTrue(lines[1], lines[1].startsWith("Copying the ${recs[1].label} recording"))
        assertEquals("Could not copy the ${recs[1].label} recording (torn); will retry", lines[2])
        // Every byte of every recording, finished ones included, against every size reported.
        assertEquals(Progress(recs[0], 3, 3, 10, 10, 20, 10 + 4_000 + 10), reports.last())
    }

    @Test
    fun wordsForPeople() {
        // 3725 s is 1 h 2 min 5 s, and the seconds are dropped once minutes are shown.
        assertEquals("1 h 2 min", Lengths.length(3725))
        assertEquals("7 min", Lengths.length(420))
        assertEquals("42 s", Lengths.length(42))
        // 59.6 seconds is shown as 1 min.
        assertEquals("1 min", Lengths.spoke(59.6))
        assertEquals("1 h 1 min", Lengths.eta(3700.0))
        // 90 s rounds up to 2 min and 5.2 s to 6 s, yet 3700 s shows as 1 h 1 min, without its 40
        // s.
        assertEquals("2 min", Lengths.eta(90.0))
        assertEquals("6 s", Lengths.eta(5.2))
        assertEquals("01:20:00", Lengths.clock(4800.0))
        // A negative time shows as 00:00, and hours appear only when there are any.
        assertEquals("00:00", Lengths.elapsed(-5))
        assertEquals("01:05", Lengths.elapsed(65_000))
        assertEquals("1:02:05", Lengths.elapsed(3_725_000))

        val now = LocalDateTime.of(2026, 1, 1, 10, 0).toInstant(ZoneOffset.UTC).toEpochMilli()
        fun label(ms: Long) = Moment.label(ms, now, ZoneOffset.UTC, Locale.US)
        fun clock(ms: Long) = Moment.clock(ms, ZoneOffset.UTC, Locale.US)
        val hour = 3_600_000L
        // now is 10:00 UTC: 1 h back is today and 11 h back the day before, 40 h back falls in the
        // previous year and shows it, 48 h ahead stays in the current year and omits it.
        assertEquals("Today " + clock(now - hour), label(now - hour))
        assertEquals("Yesterday " + clock(now - 11 * hour), label(now - 11 * hour))
        assertEquals("Dec 30, 2025, " + clock(now - 40 * hour), label(now - 40 * hour))
        assertEquals("Jan 3, " + clock(now + 48 * hour), label(now + 48 * hour))

        val rec = Recording.startingAt(0, 75, "aac", tag = "U1")
        // The key is the day, a slash, the compact start stamp, then the tag.
        assertEquals("1970-01-01/19700101000000U1", rec.key)
        assertEquals(0L, rec.startMs)
        assertEquals("1 min", rec.length)
        assertEquals("audio/aac", rec.mime)
        assertEquals("not-a-stamp", Recording("1970-01-01", "not-a-stamp", 1).moment)
        // A name starting PH gives the same start as the one with 20 in its place.
        assertEquals(Recording("2026-12-10", "20261210120000", 0).startMs, Recording("2026-12-10", "PH261210120000", 0).startMs)

        // The 1500 ms end is written at whole-second precision, and an attendee with no response
        // gets an empty string.
        val event = CalendarEvent("Sync", 0, 1_500, listOf(Attendee("Ann", "ann@example.org", self = true))).json()
        assertEquals("1970-01-01T00:00:00Z", event.getString("start_utc"))
        assertEquals("1970-01-01T00:00:01Z", event.getString("end_utc"))
        val ann = event.getJSONArray("attendees").getJSONObject(0)
        assertEquals("", ann.getString("response"))
        assertTrue(ann.getBoolean("self"))

        val capture = JSONObject().put("x", 1)
        // sealed changes the capture object itself and returns it.
        assertSame(capture, Sidecar.sealed(capture, 9, ended = false))
        assertEquals(9, capture.getInt("duration_s"))
        assertFalse(capture.getBoolean("ended"))
    }
}
