package us.mellalio.pocketbridge

import android.content.Context
import java.io.File
import java.io.IOException
import org.json.JSONObject

/**
 * The disk shared by every capture path — output dir, filename scheme, and the write discipline.
 *
 * Files land under `<date>/<name>.<ext>`, written to a `.part` and renamed only once complete,
 * so an interrupted transfer is never mistaken for a whole one.
 */
class Spool(private val dir: File) {

    constructor(c: Context) : this(File(c.filesDir, "spool"))

    private fun file(r: Recording) = File(dir, "${r.date}/${r.fileName}")

    /**
     * The .part suffix makes the extension "part", so all() never lists an unfinished file.
     */
    private fun part(r: Recording) = File(dir, "${r.date}/${r.fileName}$PART")

    private fun sidecar(r: Recording) = File(dir, "${r.date}/${r.name}.json")

    private fun moveIntoPlace(r: Recording) {
        // renameTo reports failure by returning false, so it is turned into an exception and the
        // .part stays.
        if (!part(r).renameTo(file(r))) throw IOException("cannot move ${part(r)} into place")
    }

    /** The files in each day directory that pass [take], each paired with its day. */
    private fun listed(take: (File) -> Boolean): List<Pair<String, File>> =
        (dir.listFiles() ?: emptyArray()).filter { it.isDirectory }.flatMap { day ->
            (day.listFiles() ?: emptyArray()).filter(take).map { day.name to it }
        }

    /**
     * A .part doesn't count; only the renamed file does.
     */
    fun has(r: Recording) = file(r).exists()

    /** Write [bytes], and the [capture] they were made under if given, sidecar before the rename. */
    fun put(r: Recording, bytes: ByteArray, capture: String? = null) {
        File(dir, r.date).mkdirs()
        part(r).writeBytes(bytes)
        // Sidecar before rename, so a finished file never appears without the sidecar it was made
        // under.
        capture?.let { sidecar(r).writeText(it) }
        moveIntoPlace(r)
    }

    /** Every finished recording, with the file that holds it. The `.part`s are not them. */
    fun all(): List<Pair<Recording, File>> = listed { it.extension in STREAM_EXTS }
        .map { (date, f) -> Recording(date, f.nameWithoutExtension, 0, f.extension) to f }
        .sortedBy { it.first.key }

    /** A recording's sidecar, if it has one. */
    fun capture(r: Recording): String? =
        sidecar(r).takeIf { it.exists() }?.readText()

    /** The recording's finished file and its sidecar. */
    fun remove(r: Recording) { file(r).delete(); sidecar(r).delete() }

    /**
     * Open a chunk for [planned] — the recording it becomes when its end is decided — writing
     * [capture] beside it first.
     */
    fun begin(planned: Recording, capture: JSONObject): Chunk {
        dir.resolve(planned.date).mkdirs()
        // Written first so unsealed() can rebuild the chunk after an interruption and seal() can
        // read its sample rate.
        sidecar(planned).writeText(capture.toString(1))
        return Chunk(planned)
    }

    /**
     * A carried chunk, found from what it is — `<name>.aac.part` and its `<name>.json` beside it.
     */
    fun unsealed(): List<Chunk> =
        listed { it.name.endsWith(".$PHONE_EXT$PART") }
            .map { (date, f) ->
                Recording(date, f.name.removeSuffix(".$PHONE_EXT$PART"), 0, PHONE_EXT)
            }
            .map(::Chunk)

    /**
     * One chunk's `.part`, written until it is sealed or dropped.
     */
    inner class Chunk(private val planned: Recording) {
        /** Where its bytes are landing. */
        val audio: File get() = part(planned)

        /**
         * Keep the chunk if it holds at least a second of samples or its capture continues, and
         * rename it under the duration measured from its samples. Drop it otherwise, and take its
         * sidecar with it. Returns the sealed recording, or `null` for a drop.
         */
        fun seal(samples: Long, ended: Boolean): Recording? {
            val capture = JSONObject(sidecar(planned).readText())
            val rate = capture.getInt(Sidecar.SAMPLE_RATE)
            // Zero samples are always dropped, even when the capture continues.
            val kept = samples != 0L &&
                (samples >= rate || capture.getBoolean(Sidecar.CONTINUES))
            if (!kept) return drop().let { null }

            // Rounds to the nearest second: at rate 44100, 66150 samples give (22050 + 66150) /
            // 44100 = 2.
            val sealed = planned.copy(durationS = ((rate / 2 + samples) / rate).toInt())
            // The sidecar is rewritten with the duration and end before the rename, as in put.
            sidecar(sealed).writeText(Sidecar.sealed(capture, sealed.durationS, ended).toString(1))
            moveIntoPlace(sealed)
            return sealed
        }

        /** Trim the audio to whole frames and seal it as ended. */
        fun salvage() = seal(Adts.keepWholeFrames(audio), ended = true)

        fun drop() { audio.delete(); sidecar(planned).delete() }
    }

    companion object {
        private const val PART = ".part"
    }
}
