/*
 * Finds content providers that resolve the plugin action, keeps only exported ones with an
 * authority, and turns each into an InstalledPlugin with a label and a signer fingerprint string.
 * A lookup failure for any package propagates out of installed, so one bad package aborts the
 * whole list.
 */
package com.zalsarex.plugin

import android.content.Intent
import android.content.pm.PackageManager
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/** The installed plugins: exported providers answering [Plugin.ACTION], each with the
 *  SHA-256 digests of the certificates its app is signed with. */
object Plugins {
    @Throws(PackageManager.NameNotFoundException::class, IOException::class, NoSuchAlgorithmException::class)
    fun installed(pm: PackageManager): List<InstalledPlugin> {
        // Stopped packages are included so a plugin that was never launched or was force-stopped
        // still appears.
        val query = Intent(Plugin.ACTION).addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
        // GET_META_DATA is needed so provider.metaData is filled for the label lookup below.
        return pm.queryIntentContentProviders(query, PackageManager.GET_META_DATA)
            .mapNotNull { ri ->
                val provider = ri.providerInfo?.takeIf { it.exported && it.authority != null }
                    ?: return@mapNotNull null
                // A blank meta-data label falls through to the app label, then to the package
                // name.
                val label = provider.metaData?.getString(Plugin.META_LABEL)?.takeIf { it.isNotBlank() }
                    ?: provider.applicationInfo?.loadLabel(pm)?.toString()
                    ?: provider.packageName
                // lowercase hex SHA-256 of each signer, sorted and comma-joined
                val certificate = pm.getPackageInfo(provider.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo?.apkContentsSigners.orEmpty()
                    .map { sig ->
                        MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
                            .joinToString("") { "%02x".format(it) }
                    }
                    .sorted()
                    .joinToString(",")
                // A provider may declare several authorities separated by ';', and only the first
                // is kept, so "a.b;a.c" gives "a.b".
                InstalledPlugin(
                    packageName = provider.packageName,
                    authority = provider.authority.substringBefore(';'),
                    label = label,
                    certificate = certificate,
                )
            }
    }
}
