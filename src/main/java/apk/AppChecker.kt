package apk

import android.content.Context
import android.content.pm.PackageManager
import java.util.zip.ZipFile

object AppChecker {
    private val ABIS_64 = setOf("arm64-v8a", "x86_64")

    /** The ABIs whose native libraries (lib/<abi>/...) a package file holds. */
    fun abisOf(apkPath: String): Set<String> = ZipFile(apkPath).use { zip ->
        zip.entries().asSequence().map { it.name.split('/') }
            .filter { it.size > 2 && it[0] == "lib" }
            .map { it[1] }
            .toSet()
    }

    fun is64(abi: String) = abi in ABIS_64

    /** True when the installed app has 64-bit native libraries, or none at all. */
    @Throws(PackageManager.NameNotFoundException::class)
    fun isApk64(pkg: String, context: Context): Boolean {
        val abis = abisOf(context.packageManager.getApplicationInfo(pkg, 0).sourceDir)
        return abis.isEmpty() || abis.any { is64(it) }
    }
}
