package us.mellalio.pocketbridge

import us.mellalio.pocketbridge.store.BuildConfig

/** The extension of the recordings the phone writes. */
const val PHONE_EXT = "aac"

/** The extensions that are streamed as they are, each with its MIME type. */
val STREAM_TYPES: Map<String, String> = buildMap {
    BuildConfig.BRIDGE_STREAM_EXTS.split(",").forEach { entry ->
        put(entry.substringBefore('='), entry.substringAfter('='))
    }
}

/**
 * buildMap keeps insertion order, so this is mp3 then aac.
 */
val STREAM_EXTS: List<String> = STREAM_TYPES.keys.toList()
