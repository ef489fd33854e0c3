package com.zalsarex.usb

import android.media.MediaDataSource
import android.media.MediaMetadataRetriever
import java.io.Closeable
import java.io.IOException
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import us.mellalio.pocketbridge.BadTransfer
import us.mellalio.pocketbridge.Recording
import us.mellalio.pocketbridge.STREAM_EXTS
import us.mellalio.pocketbridge.key

/**
 * A recorder while it is plugged in.
 */
class UsbSession(
    private val drive: UsbDrive,
    private val log: (String) -> Unit,
) : Erasable, Closeable {

    // Files found by recordings(), by recording key, for fetch() and delete(). Empty until recordings() runs.
    private var listed: Map<String, VolumeFile> = emptyMap()

    /**
     * Files with no readable length are dropped. Milliseconds round to the nearest second, so 1499
     * gives 1 and 1500 gives 2.
     */
    override suspend fun recordings(): List<Recording> = withContext(Dispatchers.IO) {
        val pairs = drive.volume.files()
            .filter { it.ext in STREAM_EXTS }
            .mapNotNull { file -> durationMs(file)?.let { UsbKeys.recording(file, ((it + 500) / 1000).toInt()) to file } }
        // Replaced as a whole on every call, so keys from an earlier listing no longer resolve.
        // When two files share a key, the later one wins.
        listed = pairs.associate { (rec, file) -> rec.key to file }
        pairs.map { it.first }
    }

    /** Length of a media file in milliseconds, read from its metadata. Null when
     *  there is no length to tell. */
    private fun durationMs(file: VolumeFile): Long? {
        // A read that fails inside the retriever surfaces as an exception of its own;
        // the drive's IOException is kept here and thrown instead.
        var failed: IOException? = null
        val r = MediaMetadataRetriever()
        return try {
            r.setDataSource(object : MediaDataSource() {
                // Returning -1 at or past the end tells the retriever there is no more data.
                override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int =
                    if (position >= file.size) -1
                    else try { drive.volume.read(file, position, buffer, offset, size) }
                         catch (e: IOException) { failed = e; throw e }
                override fun getSize(): Long = file.size
                override fun close() {}
            })
            r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        } catch (e: RuntimeException) {
            // No length to give is an answer; a failed read is not.
            null
        } finally {
            r.release()
            // Runs after release and overrides the returned length or the null from catch, so a
            // drive failure is never mistaken for a missing length.
            failed?.let { throw it }
        }
    }

    override suspend fun fetch(
        recording: Recording,
        progress: (received: Long, of: Long) -> Unit,
    ): ByteArray = withContext(Dispatchers.IO) {
        // Only files seen by the last recordings() call can be fetched.
        val file = listed[recording.key]
            ?: throw BadTransfer("not on the recorder any more")
        val out = ByteArray(file.size.toInt())
        var got = 0
        while (got < out.size) {
            // At most READ_AT_ONCE (1 MiB) per call, so progress is reported about once per MiB.
            val n = drive.volume.read(file, got.toLong(), out, got, minOf(READ_AT_ONCE, out.size - got))
            // Without this check, a read that returns nothing would loop forever.
            if (n <= 0) throw BadTransfer("got $got of ${file.size} bytes")
            got += n
            progress(got.toLong(), file.size)
        }
        out
    }

    override suspend fun delete(recording: Recording) {
        withContext(Dispatchers.IO) {
            val file = listed[recording.key]
                ?: throw IOException("${recording.key} is not on the recorder")
            drive.volume.delete(file)
        }
    }

    /** Write the phone's time into the clock file some of these recorders keep, right
     *  after its prefix; every other byte stays as it was. Null when there is no such
     *  file or line. */
    fun setClock(): String? {
        val volume = drive.volume
        val file = volume.files().firstOrNull {
            '/' !in it.path && it.name.equals(UsbConfig.clockFile, ignoreCase = true)
        } ?: return null
        // ISO-8859-1 maps each byte to one char and back, so string indexes equal byte offsets and
        // untouched bytes survive unchanged.
        val text = volume.bytes(file).toString(Charsets.ISO_8859_1)
        val at = text.indexOf(UsbConfig.clockPrefix)
        // The prefix must start a line.
        if (at < 0 || (at != 0 && text[at - 1] != '\n')) return null
        val now = System.currentTimeMillis()
        val then = LocalDateTime.now().format(UsbConfig.clockPattern)
        // Exactly then.length chars after the prefix are replaced, so the file keeps its length.
        volume.overwrite(file, (text.substring(0, at + UsbConfig.clockPrefix.length)
            + then + text.substring(at + UsbConfig.clockPrefix.length + then.length)).toByteArray(Charsets.ISO_8859_1))
        return Clocks.shown(now)
    }

    /** Set the recorder's clock when the recordings speak of another time than the
     *  phone. */
    fun setClockIfWrong(fresh: List<Recording>, seenMs: Long) {
        val why = Clocks.wrong(fresh, System.currentTimeMillis(), seenMs, UsbConfig.clockSlackMs) ?: return
        val set = try {
            setClock()
        } catch (e: IOException) {
            log("Could not set the clock of the recorder: ${e.message}")
            // A failed write is only logged and is not passed on to the caller.
            return
        } ?: return
        log("Set the clock of the recorder to $set")
        log("It takes the time when the recorder next starts. $why")
    }

    override fun close() = drive.close()

    companion object {
        /** How much to read from the drive at once. */
        private const val READ_AT_ONCE = 1 shl 20
    }
}
