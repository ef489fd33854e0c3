package us.mellalio.pocketbridge

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/** Renders a moment given in epoch milliseconds as a short clock time or a day-and-time label
 *  that names today and yesterday. */
object Moment {

    /** The clock time alone, in the locale's short style. */
    fun clock(ms: Long, zone: ZoneId = ZoneId.systemDefault(), locale: Locale = Locale.getDefault()): String =
        DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale)
            .format(Instant.ofEpochMilli(ms).atZone(zone))

    /** The moment in words: "Today 2:20 PM", "Yesterday 2:20 PM", otherwise "Jan 3, 2:20 PM",
     *  with the year added only when it differs from the current one. */
    fun label(
        ms: Long,
        nowMs: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(),
    ): String {
        val moment = Instant.ofEpochMilli(ms).atZone(zone)
        // Today is taken in the same zone as the moment, so both share day boundaries; matching is
        // by calendar date, so a moment 40 hours back can still read Yesterday.
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        val time = clock(ms, zone, locale)
        return when (moment.toLocalDate()) {
            today -> "Today $time"
            today.minusDays(1) -> "Yesterday $time"
            else -> {
                // The year is compared in that zone too: with now on Jan 1, a Dec 31 moment reads
                // Yesterday and a Dec 30 one shows its year.
                val day = DateTimeFormatter
                    .ofPattern(if (moment.year == today.year) "MMM d" else "MMM d, yyyy", locale)
                    .format(moment)
                "$day, $time"
            }
        }
    }
}
