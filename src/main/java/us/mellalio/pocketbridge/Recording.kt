package us.mellalio.pocketbridge

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Everything except the bytes.
 *
 * [ext] is the file suffix, so [fileName] and [mime] are derived from it.
 */
data class Recording(
    val date: String,       // yyyy-MM-dd — directory name and grouping key
    val name: String,       // yyyyMMddHHmmss[tag] — sortable, and the recording's identity
    val durationS: Int,
    val ext: String = "mp3",
) {
    val fileName get() = "$name.$ext"
    /** The phone is the one source with a native AAC stream. */
    val fromPhone get() = ext == PHONE_EXT

    /**
     * getValue throws if ext has no entry in STREAM_TYPES.
     */
    val mime: String get() = STREAM_TYPES.getValue(ext)
    /**
     * Null when the name's stamp doesn't parse; label and moment then show the name instead.
     */
    val startMs get() = startOf(name)

    /** Local time, medium-form date and short time — for the section headers. */
    val label get() = startMs
        ?.let { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(it)) }
        ?: name

    /** Local time, short form. */
    val moment get() = startMs?.let { Moment.label(it) } ?: name

    /** The duration, formatted for display. */
    val length get() = Lengths.length(durationS)

    companion object {
        /**
         * A recording starting at [startMs], with its date and name stamped in UTC and [tag]
         * appended to the name.
         */
        fun startingAt(startMs: Long, durationS: Int, ext: String, tag: String = ""): Recording {
            // Both stamps come from one instant in UTC, so date matches the name's first eight
            // digits: startMs 0 gives "1970-01-01" and "19700101000000".
            val at = Date(startMs)
            return Recording(
                date = utc("yyyy-MM-dd").format(at),
                name = utc(KEY_TIME).format(at) + tag,
                durationS = durationS, ext = ext,
            )
        }
    }
}

/**
 * A name is its start time in UTC, in this pattern.
 */
const val KEY_TIME = "yyyyMMddHHmmss"

/**
 * Non-lenient, so an out-of-range field such as month 13 fails to parse instead of rolling over.
 */
fun utc(pattern: String) = SimpleDateFormat(pattern, Locale.ROOT).apply {
    timeZone = TimeZone.getTimeZone("UTC"); isLenient = false
}

/**
 * When the recording started, read from the first 14 characters of its name, or `null` if they
 * don't parse.
 */
fun startOf(name: String): Long? = runCatching {
    // take(14) drops any tag, and a parse failure becomes null.
    val format = utc(KEY_TIME)
    // A phone name is "PH" followed by the start stamped with a two-digit year.
    format.parse((if (name.startsWith("PH")) "20${name.drop(2)}" else name).take(14))!!.time
}.getOrNull()

/** The identity the two lists compare on. */
val Recording.key get() = "$date/$name"
