package com.zalsarex.usb

import android.content.Context
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Small persistent facts about USB runs.
 */
object UsbState {
    private fun prefs(c: Context) = c.getSharedPreferences("usb", Context.MODE_PRIVATE)

    /** When the last successful copy happened. 0 when nothing ever has. */
    fun lastCopy(c: Context): Long = prefs(c).getLong("last_copy", 0)

    /** A successful copy was just finished. */
    fun copied(c: Context) {
        prefs(c).edit().putLong("last_copy", System.currentTimeMillis()).apply()
    }

    /** What the recorder last held: a count and seconds. Null when nothing was
     *  stored yet. */
    fun found(c: Context): Pair<Int, Long>? =
        if (prefs(c).contains("found_count"))
            /**
             * Only the count's presence is checked, so a missing seconds value reads as 0.
             */
            prefs(c).getInt("found_count", 0) to prefs(c).getLong("found_seconds", 0)
        else null

    fun setFound(c: Context, count: Int, seconds: Long) {
        prefs(c).edit()
            .putInt("found_count", count)
            .putLong("found_seconds", seconds)
            .apply()
    }

    // Lines kept in the log.
    private const val KEEP_LINES = 100

    /** One timestamped line of what this install does, kept in the preferences and
     *  also written to logcat. */
    fun log(c: Context, line: String) {
        // Locale.ROOT keeps the digits the same whatever the device language.
        val stamp = SimpleDateFormat("MM-dd HH:mm:ss", Locale.ROOT).format(Date())
        // Blank lines are dropped, so an empty store yields no lines. Only the newest KEEP_LINES
        // lines survive.
        val kept = prefs(c).getString("log", "")!!.lines().filter { it.isNotEmpty() }
            .plus("$stamp $line").takeLast(KEEP_LINES)
        prefs(c).edit().putString("log", kept.joinToString("\n")).apply()
        Log.i(BuildConfig.APPLICATION_ID, line)
    }

    /** Everything logged so far, oldest first. */
    fun lines(c: Context): List<String> =
        prefs(c).getString("log", "")!!.lines().filter { it.isNotEmpty() }
}
