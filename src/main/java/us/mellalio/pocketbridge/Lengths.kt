package us.mellalio.pocketbridge

import kotlin.math.roundToInt

/** How much recording there is, counted whole, in the units a person thinks in. */
object Lengths {

    /** 1 h 42 min, 7 min, 42 s. */
    fun length(seconds: Int): String = when {
        // Seconds are dropped above an hour: 3725 gives "1 h 2 min".
        seconds >= 3600 -> "${seconds / 3600} h ${seconds % 3600 / 60} min"
        seconds >= 60 -> "${seconds / 60} min"
        else -> "$seconds s"
    }

    fun spoke(seconds: Double): String = length(seconds.roundToInt())

    /** A time left, in the units a length is reported in; minutes and seconds round up. */
    fun eta(seconds: Double): String = when {
        seconds >= 3600 -> "${(seconds / 3600).toInt()} h ${(seconds % 3600 / 60).toInt()} min"
        // Whole values round up too: 90.0 gives "2 min", and exactly 60.0 also gives "2 min". The
        // hours branch truncates.
        seconds >= 60 -> "${(seconds / 60).toInt() + 1} min"
        else -> "${seconds.toInt() + 1} s"
    }

    /** 01:20:00, always with hours and seconds. */
    fun clock(seconds: Double): String {
        val s = seconds.toInt()
        return "%02d:%02d:%02d".format(s / 3600, s % 3600 / 60, s % 60)
    }

    /** A recording's elapsed time, short when it can be: mm:ss under an hour, h:mm:ss over one. */
    fun elapsed(ms: Long): String {
        // Negative times show as 00:00.
        val s = ms.coerceAtLeast(0) / 1000
        val h = s / 3600
        val m = s % 3600 / 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s % 60) else "%02d:%02d".format(m, s % 60)
    }
}
