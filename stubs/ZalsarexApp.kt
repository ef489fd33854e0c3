// Stand-in for the Zalsarex app, the caller of this plugin: installed as com.zalsarex.dbg under a
// uid of its own and signed with the certificate the plugin lists, it finds the plugin with
// Plugins.installed, lists its recordings, reads each and deletes each one it has read, as the
// Zalsarex app does once it has saved a recording.
package stubs

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Process
import com.zalsarex.plugin.ContentChannel
import com.zalsarex.plugin.Plugins
import com.zalsarex.plugin.Row
import com.zalsarex.usb.BuildConfig
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowPackageManager

object ZalsarexApp {
    const val PACKAGE = "com.zalsarex.dbg"
    const val UID = 10_456

    fun install(c: Context) {
        val pm = Shadow.extract<ShadowPackageManager>(c.packageManager)
        pm.installPackage(
            PackageInfo().apply {
                packageName = PACKAGE
                applicationInfo = ApplicationInfo().apply { packageName = PACKAGE; uid = UID }
            },
        )
        pm.setPackagesForUid(UID, PACKAGE)
        BuildConfig.PLUGIN_CALLER_CERTS.split(',').forEach { SigningCertificates.sign(PACKAGE, it) }
    }

    /** Every recording it took, with the bytes it read. */
    fun takeAll(c: Context): Map<Row, ByteArray> {
        val plugin = Plugins.installed(c.packageManager).first { it.packageName == BuildConfig.APPLICATION_ID }
        ShadowBinder.setCallingUid(UID)
        try {
            return ContentChannel(c.contentResolver, plugin.authority).use { channel ->
                channel.rows().associateWith { row ->
                    channel.open(row.key).use { it.readBytes() }.also { channel.delete(row.key) }
                }
            }
        } finally {
            ShadowBinder.setCallingUid(Process.myUid())
        }
    }
}
