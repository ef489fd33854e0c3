package com.zalsarex.plugin

import android.content.pm.PackageManager

/** What the device's PackageManager knows about a caller.
 *
 * A shared UID answers every package sharing it.
 */
class AndroidCallerPackages(
    private val pm: PackageManager,
) : CallerPackages {

    /**
     * An unknown uid gives null here, which becomes an empty list that no check allows.
     */
    override fun packagesOf(uid: Int): List<String> = pm.getPackagesForUid(uid)?.toList().orEmpty()

    override fun hasCertificate(packageName: String, sha256: ByteArray): Boolean = pm.hasSigningCertificate(
        packageName,
        sha256,
        PackageManager.CERT_INPUT_SHA256,
    )
}
