package com.zalsarex.plugin

import android.content.ContentResolver
import android.net.Uri

/**
 * The plugin provider contract. A plugin declares an exported
 * [android.content.ContentProvider] answering [ACTION] that serves its recordings
 * under the [RECORDINGS] path.
 */
object Plugin {
    /** The intent action that marks a provider as a recordings plugin. */
    const val ACTION = "com.zalsarex.plugin.RECORDINGS"

    /** The provider `<meta-data>` name carrying the plugin's display label. */
    const val META_LABEL = "com.zalsarex.plugin.LABEL"

    /** The name a plugin's settings entry is declared under. */
    const val SETTINGS = "com.zalsarex.plugin.SETTINGS"

    /** The URI path a plugin serves its recordings collection at. */
    const val RECORDINGS = "recordings"

    /** The app's URI scheme, used by [approveUri]. */
    const val APP_SCHEME = "zalsarex"

    /** The approval link for [pluginPackage]: `zalsarex://approve?plugin=<pluginPackage>`. */
    fun approveUri(pluginPackage: String): Uri =
        Uri.Builder().scheme(APP_SCHEME).authority("approve")
            .appendQueryParameter("plugin", pluginPackage).build()

    /** The recordings collection URI an [authority] serves. */
    fun recordingsUri(authority: String): Uri =
        Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).appendPath(RECORDINGS).build()

    /** One recording's URI: `…/recordings/<key>`, each '/'-separated part of [key]
     *  appended as its own segment. */
    fun recordingUri(authority: String, key: String): Uri {
        // keyOf in RecordingsProvider turns only a three-segment path back into a key. So a key
        // resolves there only if it has exactly one '/', as in "a/b".
        val b = Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).appendPath(RECORDINGS)
        // Each part is appended as its own segment: "a/b" becomes …/recordings/a/b, not one
        // segment holding a '/'.
        key.split('/').forEach { b.appendPath(it) }
        return b.build()
    }
}
