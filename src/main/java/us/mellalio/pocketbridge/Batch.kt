package us.mellalio.pocketbridge

/**
 * Overall progress for transfers that run several at once. Each worker counts its own transfer from
 * zero; this folds them into one curve over all the bytes, finished recordings included.
 */
class Batch(
    private val sizes: MutableList<Long>,
    private val report: (Progress) -> Unit,
) {
    /**
     * This grows only in finish, by the size last reported for that worker.
     */
    private var finished = 0L

    /** Progress callback for worker [i]: bytes done and the size of its recording. */
    fun item(i: Int, rec: Recording): (Long, Long) -> Unit = { done, size ->
        sizes[i] = size
        // Nothing to report until some size is known.
        if (sizes.sum() > 0) {
            // The overall count is finished recordings plus this worker's bytes, against the sum
            // of every size reported so far.
            report(Progress(rec, i + 1, sizes.size, done, size, finished + done, sizes.sum()))
        }
    }

    /** Worker [i]'s recording is done; its bytes count as finished. */
    fun finish(i: Int) { finished += sizes[i] }
}
