package com.zalsarex.plugin

/**
 * The packages that may call this plugin, and the SHA-256 digests of the
 * signing certificates one of which such a caller must carry.
 */
data class AllowedCallers(
    val packages: Set<String>,
    val certificates: Set<String>,
) {

    /**
     * Digests are stored lowercase with colons removed, so "AB:CD…" and "abcd…" become the same
     * set entry.
     */
    companion object {

        /** Lowercase hex of a SHA-256 digest. */
        private val HEX_SHA256 = Regex("[0-9a-f]{64}")

        /**
         * @param packages a comma list of package names, blanks dropped.
         * @param certificates a comma list of SHA-256 digests in hex; colons
         *   are dropped and case does not matter.
         *
         * @throws IllegalArgumentException when a listed certificate is not a
         *   SHA-256 digest.
         */
        fun parse(packages: String, certificates: String) = AllowedCallers(
            packages.split(',').map(String::trim).filter(String::isNotEmpty).toSet(),
            certificates.split(',')
                .map { it.replace(":", "").trim().lowercase() }
                .filter(String::isNotEmpty)
                .onEach { require(HEX_SHA256.matches(it)) { "not a SHA-256 digest: $it" } }
                .toSet(),
        )

        /** A hex digest as the bytes PackageManager answers for. */
        fun bytes(hex: String) = ByteArray(hex.length / 2) {
            // Two hex digits make one byte, and toByte wraps values above 127, so "ff" becomes -1.
            // The hex must be of even length, which parse ensures for listed digests.
            hex.substring(it * 2, it * 2 + 2).toInt(16).toByte()
        }
    }
}
