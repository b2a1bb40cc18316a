package repo

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import com.lody.virtual.client.core.VirtualCore
import model.AppInfo

/** The installed apps that can be cloned into the virtual space, and the removal of a clone. */
class VirtualAppManager(activity: Activity) : AppListSource {

    // The launchable apps that are not part of the system.
    override fun load(context: Context) = AppListSource.Query { callback ->
        val manager = context.packageManager
        callback(manager.getInstalledApplications(0)
            .filter { it.flags and ApplicationInfo.FLAG_SYSTEM == 0 && manager.getLaunchIntentForPackage(it.packageName) != null }
            .map { AppInfo(it.packageName, it.loadIcon(manager), it.loadLabel(manager)) })
    }

    fun remove(pkg: String, userId: Int): Boolean = VirtualCore.get().uninstall(pkg, userId)
}
