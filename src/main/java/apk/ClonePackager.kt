package apk

import android.content.Context
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import model.AppInfo

/**
 * Builds a clone's package file from an installed app's: a copy in the cache that keeps the native libraries of the
 * chosen ABI family only. Renaming the manifest's package and re-signing are not done.
 */
class ClonePackager(private val context: Context) {

    /** The path of `<virtualPkg>.apk`, or null when the app's package file can't be read. */
    fun generate(appInfo: AppInfo, isApk64: Boolean, virtualPkg: String): String? {
        val source = File(context.packageManager.getApplicationInfo(appInfo.packageName, 0).sourceDir)
        if (!source.canRead()) return null
        val target = File(context.cacheDir, "$virtualPkg.apk")
        ZipFile(source).use { zip ->
            ZipOutputStream(target.outputStream()).use { out ->
                for (entry in zip.entries()) {
                    val abi = AppChecker.abiOf(entry.name)
                    if (abi != null && AppChecker.is64(abi) != isApk64) continue
                    out.putNextEntry(ZipEntry(entry.name))
                    zip.getInputStream(entry).use { it.copyTo(out) }
                    out.closeEntry()
                }
            }
        }
        generated.add(target)
        return target.absolutePath
    }

    companion object {
        private val generated = ArrayList<File>()

        /** Deletes the package files that generate wrote. */
        fun reset() {
            generated.forEach { it.delete() }
            generated.clear()
        }
    }
}
