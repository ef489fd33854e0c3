package com.zalsarex.plugin

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

/**
 * Opens this plugin's approve link in the app; false when no activity
 * handles it.
 */
fun Plugin.backToZalsarex(context: Context): Boolean = try {
    // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start the activity.
    context.startActivity(
        Intent(Intent.ACTION_VIEW, approveUri(context.packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
    true
} catch (_: ActivityNotFoundException) {
    false
}
