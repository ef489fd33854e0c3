package com.zalsarex.plugin

import android.content.ContentResolver
import android.net.Uri

/** The channel, from this side: where its door stands, and what may open it.
 *
 * The two askings are paths under one authority, which is the app's package
 * plus AUTHORITY_SUFFIX.
 */
object AppChannel {

    const val AUTHORITY_SUFFIX = ".channel"

    /** The permission guarding this app's door. */
    fun permission(appPackage: String) = "$appPackage$PERMISSION_SUFFIX"

    const val PERMISSION_SUFFIX = ".permission.PLUGIN_CHANNEL"

    fun uri(appPackage: String, path: String): Uri = Uri.Builder()
        .scheme(ContentResolver.SCHEME_CONTENT)
        .authority(authority(appPackage))
        .appendPath(path)
        .build()

    fun authority(appPackage: String) = "$appPackage$AUTHORITY_SUFFIX"

    const val OWNER_PRINT = "owner_print"

    /**
     * These path names are single segments, matched whole by ChannelAnswers and asked for by
     * ContentAppLink.
     */
    const val EVENTS_AHEAD = "events_ahead"

    /** How far ahead of now events are read: six hours. */
    const val EVENTS_AHEAD_MS = 6L * 60 * 60 * 1000
}
