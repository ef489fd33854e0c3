package com.zalsarex.plugin

/** One installed plugin: its package, its provider authority, its display label,
 *  and the certificate digests of the app behind it. */
data class InstalledPlugin(
    val packageName: String,
    val authority: String,
    val label: String,
    val certificate: String,
)
