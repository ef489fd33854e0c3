package us.mellalio.pocketbridge

/**
 * Only recordings and fetch must be implemented; capture defaults to no sidecar.
 */
interface Source {
    /** Everything on offer, not yet fetched. */
    suspend fun recordings(): List<Recording>

    /** The recording's bytes, reporting progress as (read, total). */
    suspend fun fetch(recording: Recording, progress: (read: Long, total: Long) -> Unit = { _, _ -> }): ByteArray

    /** The capture sidecar of a recording, or `null` if there isn't one. */
    suspend fun capture(recording: Recording): String? = null
}
