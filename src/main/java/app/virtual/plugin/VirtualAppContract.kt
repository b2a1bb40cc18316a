/*
 * The operations a presenter of virtual-space apps offers: launching, killing and installing
 * clones, the last replying through a channel Result.
 */
package app.virtual.plugin

import com.virtualprotect.exposed.virtual.AppInfoLite
import io.flutter.plugin.common.MethodChannel.Result

interface VirtualAppContract {
    interface Presenter {
        fun launch(userId: Int, pkg: String, appName: String)
        fun kill(pkg: String, userId: Int)
        fun presentApp(app: AppInfoLite, result: Result)
    }
}
