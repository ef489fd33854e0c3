package us.mellalio.pocketbridge

import java.io.DataInputStream
import java.io.File
import java.io.RandomAccessFile

/**
 * Raw AAC is not just raw samples: a player has to be told the profile and rate of every frame, and
 * so each frame gets one ADTS header in front of it.
 */
object Adts {

    /** Samples in one AAC raw data block. */
    const val SAMPLES_PER_BLOCK = 1024

    private const val HEADER = 7

    private const val MAX_FRAME = 8191

    /** Buffer size for walking a dump. */
    private const val READ_AT_ONCE = 64 * 1024

    private val RATES = intArrayOf(
        96_000, 88_200, 64_000, 48_000, 44_100, 32_000, 24_000,
        22_050, 16_000, 12_000, 11_025, 8_000, 7_350,
    )

    /** Seven bytes, no CRC. [frameBytes] is the length of the frame without its header. */
    fun header(frameBytes: Int, rate: Int, channels: Int): ByteArray {
        val index = RATES.indexOf(rate).also {
            require(it >= 0) { "no ADTS sample rate index for $rate Hz" }
        }
        val config = channels.coerceAtMost(7) // 7 is 7.1 and everything bigger

        val length = frameBytes + HEADER // the length field counts the header itself
        val profile = 1 // AAC-LC
        // For a 200-byte body the length is 207. Byte 3 gets 207 shr 11 = 0, byte 4 gets 207 shr 3
        // = 25, and byte 5 gets the low 3 bits (7) in its top bits.
        return byteArrayOf(
            0xFF.toByte(),
            0xF1.toByte(), // sync + MPEG-4, layer 0, no CRC
            ((profile shl 6) + (index shl 2) + (config shr 2)).toByte(),
            (((config and 3) shl 6) + (length shr 11)).toByte(),
            ((length and 0x7FF) shr 3).toByte(),
            (((length and 7) shl 5) + 0x1F).toByte(),   // buffer fullness 0x7FF: variable bit rate
            0xFC.toByte(),                              // the rest of it, and 0 blocks less 1
        )
    }

    /** Sync word and layer 0; MPEG-2 or MPEG-4, with or without CRC. */
    fun isHeader(b0: Byte, b1: Byte): Boolean =
        b0 == 0xFF.toByte() && (b1.toInt() and 0xF6) == 0xF0

    /**
     * Drop the frames that end at or before [fromMs]. Frames are self-delimiting, so this walks
     * them; anything past the end, or bytes that stop parsing, leave the clip alone.
     */
    fun from(bytes: ByteArray, fromMs: Int): ByteArray {
        var samples = 0L
        var at = 0
        while (at + HEADER <= bytes.size && isHeader(bytes[at], bytes[at + 1])) {
            val index = (bytes[at + 2].toInt() and 0x3C) shr 2
            val rate = RATES.getOrElse(index) { 0 }
            // This reads back the 13-bit length split across bytes 3 to 5: 2 high bits, then 8,
            // then the top 3 bits of byte 5.
            val length = (bytes[at + 3].toInt() and 0x03 shl 11) or
                ((bytes[at + 4].toInt() and 0xFF) shl 3) or
                ((bytes[at + 5].toInt() and 0xFF) ushr 5)
            // A reserved rate index, or a length shorter than the header, would never advance or
            // divide time correctly, so parsing stops there.
            if (rate == 0 || length < HEADER || at + length > bytes.size) break

            // The low two bits of byte 6 are the number of blocks in the frame, less one.
            val blocks = bytes[at + 6].toInt() and 0x03
            val ends = samples + (blocks + 1) * SAMPLES_PER_BLOCK
            // This compares ends / rate > fromMs / 1000 without division. At 48000 Hz, one block
            // ends at 1024 samples, about 21.3 ms. So with fromMs 20, 1024000 > 960000 and the
            // clip starts at this frame.
            if (ends * 1000 > fromMs.toLong() * rate) return bytes.copyOfRange(at, bytes.size)
            samples = ends
            at += length
        }
        // If no frame ends after fromMs or parsing stops, this returns the same array untrimmed.
        return bytes
    }

    /**
     * Cut a dump off after its last whole ADTS frame, or after the frame that reaches [upTo]
     * samples. Returns the number of samples it kept.
     */
    fun keepWholeFrames(f: File, upTo: Long = Long.MAX_VALUE): Long {
        val size = f.length()
        var end = 0L // where the frames go on
        var samples = 0L

        DataInputStream(f.inputStream().buffered(READ_AT_ONCE)).use { input ->
            val header = ByteArray(HEADER)
            // 8191 is the largest 13-bit frame length, so any frame body (at most 8184 bytes)
            // fits.
            val body = ByteArray(MAX_FRAME)
            // upTo is checked before each frame, so the frame that crosses it is kept whole.
            while (end + HEADER <= size && samples < upTo) {
                input.readFully(header)
                if (!isHeader(header[0], header[1])) break
                val length = (header[3].toInt() and 0x03 shl 11) or
                    ((header[4].toInt() and 0xFF) shl 3) or
                    ((header[5].toInt() and 0xFF) ushr 5)
                if (length < HEADER || end + length > size) break
                input.readFully(body, 0, length - HEADER)

                end += length
                // ((bytes & 3) + 1) blocks to a frame -- only the last two bits of byte 6 count.
                samples += ((header[6].toInt() and 0x03) + 1) * SAMPLES_PER_BLOCK
            }
        }
        // Only a trailing partial frame, or bytes from where parsing stopped, are cut away.
        if (end < size) RandomAccessFile(f, "rw").use { it.setLength(end) }
        return samples
    }
}
