package com.zalsarex.plugin

/**
 * Who may open this door: a caller whose package is allowed and is signed
 * with one of the allowed certificates.
 *
 * @param allowed the allowed packages and certificates.
 * @param packages what the device knows about a caller.
 */
class CallerCheck(
    private val allowed: AllowedCallers,
    private val packages: CallerPackages,
) {

    /**
     * For a shared uid, one package that is both listed and signed with a listed certificate is
     * enough. A uid with no packages is refused.
     */
    fun allows(uid: Int): Boolean = packages.packagesOf(uid).any { name ->
        name in allowed.packages &&
            allowed.certificates.any { packages.hasCertificate(name, AllowedCallers.bytes(it)) }
    }

    /**
     * @throws SecurityException when the caller is not allowed.
     */
    fun require(uid: Int) {
        if (!allows(uid)) {
            throw SecurityException("this caller may not read the recordings of this plugin")
        }
    }
}
