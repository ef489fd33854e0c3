package us.mellalio.pocketbridge

import java.security.MessageDigest
import us.mellalio.pocketbridge.store.BuildConfig

/** Bytes one second of a recording takes, assuming about 32 kbps. */
val BYTES_PER_SECOND = BuildConfig.BRIDGE_DEVICE_KBPS.toLong() * 1_000 / 8

/** Lowercase hex MD5 of [bytes]. */
fun md5(bytes: ByteArray): String =
    MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

/** The copy: lists the source's recordings oldest first and moves each one not yet in Drive or
 *  the spool into the spool. */
class Pull(
    private val source: Source,
    private val spool: Spool,
    private val inDrive: Set<String>,
    private val log: (String) -> Unit,
    private val progress: (Progress) -> Unit = {},
    private val from: String = "the recorder",
    // Called with the full sorted recording list before any transfer starts.
    private val listed: suspend (List<Recording>) -> Unit = {},
) {
    /** Pull the backlog; returns the recordings whose audio now sits in the spool, oldest first. */
    suspend fun run(): List<Recording> {
        val copied = mutableListOf<Recording>()
        val all = source.recordings()
        // Oldest first: by date, then by name.
        val pending = all.sortedWith(compareBy({ it.date }, { it.name.sortableTime() }))
            .also { listed(it) }
            .filter { it.key !in inDrive && !spool.has(it) }

        // One progress tracker for the whole backlog: each file's weight is its audio duration
        // times the bitrate estimate.
        val batch = Batch(pending.map { it.durationS * BYTES_PER_SECOND }.toMutableList(), progress)
        // Index counts within pending, lining up with the weight list given to Batch; a 60 s
        // recording weighs 60 × 4,000 = 240,000 bytes.
        for ((index, rec) in pending.withIndex()) {
            try {
                log("Copying the ${rec.label} recording (${rec.length}) from $from")
                // A recording joins the result only once spool.put returns; a BadTransfer anywhere
                // here skips finish and leaves it out, while any other exception ends the whole
                // run.
                val audio = source.fetch(rec, batch.item(index, rec))
                val stats = source.capture(rec)
                spool.put(rec, audio, stats)
                batch.finish(index)
                copied.add(rec)
            } catch (e: BadTransfer) {
                // One failed recording doesn't stop the rest.
                log("Could not copy the ${rec.label} recording (${e.message}); will retry")
            }
        }
        // Empty when nothing was pending or every copy failed; recordings already in Drive or the
        // spool are never included.
        return copied
    }

    // Names starting with "PH" carry a two-digit year; prefixing the century lets them sort
    // alongside the others.
    private fun String.sortableTime(): String =
        if (startsWith("PH")) "20" + substring(2) else this
}
