/*
 * Carries out each presenter operation on the VirtualCore singleton, using the hosting activity to
 * launch.
 */
package app.virtual.plugin

import android.app.Activity
import android.util.Log
import com.lody.virtual.client.core.VirtualCore
import com.virtualprotect.exposed.virtual.AppInfoLite
import io.flutter.plugin.common.MethodChannel.Result

class VirtualAppPresenter(private val activity: Activity) : VirtualAppContract.Presenter {

    override fun launch(userId: Int, pkg: String, appName: String) {
        // A failed launch is only logged; the caller gets no signal.
        if (!VirtualCore.get().launch(activity, pkg, userId)) {
            Log.e("VirtualAppPresenter", "launch failed: $appName ($pkg@$userId)")
        }
    }

    override fun kill(pkg: String, userId: Int) {
        VirtualCore.get().kill(pkg, userId)
    }

    // Installs the app into the virtual space and replies the user id it got there.
    override fun presentApp(app: AppInfoLite, result: Result) {
        // The reply is install's return value, passed to the channel unchanged.
        result.success(VirtualCore.get().install(app.packageName))
    }
}
