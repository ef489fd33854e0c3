package com.zalsarex.usb

import us.mellalio.pocketbridge.Recording
import us.mellalio.pocketbridge.Source

/** A source that can delete its recordings. */
interface Erasable : Source {
  /**
   * Suspends, so it can only be called from a coroutine or another suspend function.
   */
  suspend fun delete(recording: Recording)
}
