package us.mellalio.pocketbridge

import org.json.JSONObject

/**
 * The sidecar's field names, and what sealing adds to a capture.
 */
object Sidecar {
    const val CONTINUES = "continues"
    const val EVENTS = "events"
    const val CODEC = "aac-lc"
    const val SAMPLE_RATE = "sample_rate"

    /**
     * JSONObject.put returns the same object, so the caller's capture gains both fields.
     */
    fun sealed(capture: JSONObject, durationS: Int, ended: Boolean): JSONObject =
        capture.put("duration_s", durationS).put("ended", ended)
}
