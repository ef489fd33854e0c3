package com.zalsarex.plugin

/**
 * What the device knows about a caller.
 */
interface CallerPackages {

    /** Empty when the uid is unknown. */
    fun packagesOf(uid: Int): List<String>

    /**
     * Whether the package's signing certificates contain this digest.
     */
    fun hasCertificate(packageName: String, sha256: ByteArray): Boolean
}
