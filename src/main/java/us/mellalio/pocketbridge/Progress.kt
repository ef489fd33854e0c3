package us.mellalio.pocketbridge

/** Where a transfer stands: [done] is bytes copied in the current file, [size] that file's total,
 *  [allDone]/[allSize] span the whole pull. */
data class Progress(
    val recording: Recording,
    val index: Int,
    val count: Int,
    val done: Long,
    val size: Long,
    val allDone: Long,
    val allSize: Long,
)
