package apk

import android.content.Context
import android.content.pm.PackageManager
import java.util.zip.ZipFile

object AppChecker {
    private val ABIS_64 = setOf("arm64-v8a", "x86_64")

    /** The ABI of a package file's entry when it is a native library (lib/<abi>/...), else null. */
    fun abiOf(entryName: String): String? = entryName.split('/').let { if (it.size > 2 && it[0] == "lib") it[1] else null }

    private fun abisOf(apkPath: String): Set<String> = ZipFile(apkPath).use { zip ->
        zip.entries().asSequence().mapNotNull { abiOf(it.name) }.toSet()
    }

    fun is64(abi: String) = abi in ABIS_64

    /** True when the installed app has 64-bit native libraries, or none at all. */
    @Throws(PackageManager.NameNotFoundException::class)
    fun isApk64(pkg: String, context: Context): Boolean {
        val abis = abisOf(context.packageManager.getApplicationInfo(pkg, 0).sourceDir)
        return abis.isEmpty() || abis.any { is64(it) }
    }
}
