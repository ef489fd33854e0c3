package com.zalsarex.plugin

/** A session's start and end, in epoch ms. [COLUMNS] are its cursor columns;
 *  [cells] is its positional cursor row. */
data class EventTimes(val startMs: Long, val endMs: Long) {
    fun cells(): Array<Any> = arrayOf(startMs, endMs)

    companion object {
        const val START_MS = "start_ms"
        const val END_MS = "end_ms"
        // Same order as cells(): start_ms at index 0, end_ms at index 1.
        val COLUMNS: Array<String> = arrayOf(START_MS, END_MS)
    }
}
