@file:JvmName("RecordingKt")

package us.mellalio.pocketbridge

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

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
