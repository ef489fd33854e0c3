// Stand-in for Android's media duration reader (MediaMetadataRetriever): it works out a
// recording's length from the bytes it reads through the MediaDataSource, walking MPEG audio
// Layer III frames (after any ID3v2 tag) for mp3 and ADTS frames for aac.
package stubs

import android.media.MediaDataSource
import android.media.MediaMetadataRetriever
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaMetadataRetriever::class)
class DurationReader {
    private var source: MediaDataSource? = null

    @Implementation
    protected fun setDataSource(dataSource: MediaDataSource) {
        source = dataSource
    }

    /** The duration in milliseconds; null for any other key, or when no frame is found. */
    @Implementation
    protected fun extractMetadata(keyCode: Int): String? {
        val from = source ?: return null
        if (keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION) return null
        val bytes = ByteArray(from.size.toInt())
        var got = 0
        while (got < bytes.size) {
            val n = from.readAt(got.toLong(), bytes, got, bytes.size - got)
            if (n <= 0) break
            got += n
        }
        return durationMs(bytes.copyOf(got))?.toString()
    }

    @Implementation
    protected fun release() {
        source?.close()
        source = null
    }

    companion object {
        private val MPEG1_KBPS = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
        private val MPEG2_KBPS = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)
        private val MPEG_RATES = intArrayOf(44_100, 48_000, 32_000)
        private val ADTS_RATES = intArrayOf(
            96_000, 88_200, 64_000, 48_000, 44_100, 32_000, 24_000, 22_050, 16_000, 12_000, 11_025, 8_000, 7_350,
        )

        fun durationMs(b: ByteArray): Long? {
            fun u(i: Int) = b[i].toInt() and 0xFF
            var at = 0
            // ID3v2: a ten-byte header whose size is four 7-bit bytes, and a footer when flagged.
            if (b.size >= 10 && String(b, 0, 3, Charsets.ISO_8859_1) == "ID3") {
                at = 10 + ((u(6) shl 21) or (u(7) shl 14) or (u(8) shl 7) or u(9)) + if (u(5) and 0x10 != 0) 10 else 0
            }
            var seconds = 0.0
            var frames = 0
            while (at + 7 <= b.size && u(at) == 0xFF && u(at + 1) and 0xE0 == 0xE0) {
                val length: Int
                val frame: Double
                if (u(at + 1) and 0xF6 == 0xF0) {
                    // ADTS: 13-bit length across bytes 3 to 5, blocks less one in byte 6.
                    val rate = ADTS_RATES.getOrNull((u(at + 2) shr 2) and 0x0F) ?: break
                    length = ((u(at + 3) and 3) shl 11) or (u(at + 4) shl 3) or (u(at + 5) shr 5)
                    frame = ((u(at + 6) and 3) + 1) * 1024.0 / rate
                } else {
                    val version = (u(at + 1) shr 3) and 3 // 3: MPEG-1, 2: MPEG-2, 0: MPEG-2.5
                    val layer = (u(at + 1) shr 1) and 3 // 1: Layer III
                    val bitrate = u(at + 2) shr 4
                    val rateIndex = (u(at + 2) shr 2) and 3
                    if (layer != 1 || version == 1 || bitrate == 0 || bitrate == 15 || rateIndex == 3) break
                    val kbps = (if (version == 3) MPEG1_KBPS else MPEG2_KBPS)[bitrate]
                    val rate = MPEG_RATES[rateIndex] shr (if (version == 3) 0 else if (version == 2) 1 else 2)
                    val samples = if (version == 3) 1152 else 576
                    length = samples / 8 * kbps * 1000 / rate + ((u(at + 2) shr 1) and 1)
                    frame = samples.toDouble() / rate
                }
                if (length < 7 || at + length > b.size) break
                at += length
                seconds += frame
                frames++
            }
            return if (frames == 0) null else Math.round(seconds * 1000)
        }
    }
}
