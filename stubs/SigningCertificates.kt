// Stand-in for the device's record of signing certificates: hasSigningCertificate answers from the
// SHA-256 certificate digests held here for each installed package, since no package here has a
// real signature to compute them from.
package stubs

import android.app.ApplicationPackageManager
import android.content.pm.PackageManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class SigningCertificates : ShadowApplicationPackageManager() {
    @Implementation
    protected fun hasSigningCertificate(packageName: String, certificate: ByteArray, type: Int): Boolean =
        type == PackageManager.CERT_INPUT_SHA256 &&
            hex(certificate) in signers[packageName].orEmpty()

    companion object {
        /** Lowercase hex SHA-256 digests of each package's signing certificates. */
        private val signers = HashMap<String, MutableSet<String>>()

        fun sign(packageName: String, sha256Hex: String) {
            signers.getOrPut(packageName) { HashSet() } += sha256Hex.lowercase()
        }

        fun reset() = signers.clear()

        private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    }
}
