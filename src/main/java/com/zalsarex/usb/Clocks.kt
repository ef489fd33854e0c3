package com.zalsarex.usb

import java.text.DateFormat
import java.util.Date

import us.mellalio.pocketbridge.Recording

/** Uses the dates of a recorder's recordings to tell whether its clock can be
  * trusted. */
internal object Clocks {
  /** Why this recorder's clock should be set, as a sentence for the phone, or
    * null when it is already trusted. [fresh] is what has just been listed,
    * [nowMs] the phone's clock, [seenMs] when the plugin last read this recorder
    * (0 if never), [slackMs] how far a date may be from now and still be
    * believed. */
  fun wrong(fresh: List<Recording>, nowMs: Long, seenMs: Long, slackMs: Long): String? {
    // Always gives a reason on the first read, whatever the recordings' dates say.
    if (seenMs == 0L) return "The plugin sets the clock of a recorder the first time it reads it."
    // A recording with no date counts as now, so it is never taken as later than now.
    fresh.firstOrNull { (it.startMs ?: nowMs) > nowMs + slackMs }?.let {
      return "Its recording of ${it.label} is dated later than now."
    }
    // A recording made after the plugin read it cannot be dated before it, whatever
    // the listing says; the two together are true only of a clock that has come
    // back early.
    fresh.firstOrNull { (it.startMs ?: seenMs) < seenMs - slackMs }?.let {
      return "Its recording of ${it.label} is dated before the plugin last read it " +
          "(${shown(seenMs)}), though it was made after."
    }
    return null
  }

  /**
   * Uses the phone's default locale and time zone, with a medium date and a short time.
   */
  fun shown(ms: Long): String = DateFormat
    .getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(ms))
}
