/*
 * Bridges a Flutter method channel to the foreground-service controller and
 * notification-permission manager that the activity provides. register builds the channel name
 * from App's prefix and hands the handler the activity twice, once as an Activity and once cast to
 * ServiceProvider. Each call looks up both collaborators again and dispatches on the method name.
 * Every branch replies at once except requestPermission, whose Result is answered later from the
 * listener.
 */
package app.service

import android.app.Activity
import com.virtualprotect.exposed.app.App
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import pf.PermissionFailure
import qf.PermissionStatus

class ServiceHandler(private val activity: Activity, private val provider: ServiceProvider) : MethodCallHandler {

    companion object {
        // The activity must also be the ServiceProvider.
        fun register(engine: FlutterEngine, activity: Activity) {
            val channel = MethodChannel(engine.dartExecutor, "plugins.${App.channelPrefix()}/servicePlugin")
            // The cast runs at registration, so an activity that is not a ServiceProvider fails
            // with ClassCastException here, before any call arrives.
            channel.setMethodCallHandler(ServiceHandler(activity, activity as ServiceProvider))
        }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Fetched anew on every call; MainActivity always returns the same two instances.
        val controller = provider.getForegroundServiceController()
        val permissions = provider.getNotificationPermissionManager()
        when (call.method) {
            "start" -> result.success(controller.start(activity, call.arguments))
            "update" -> result.success(controller.update(activity, call.arguments))
            "restart" -> result.success(controller.restart(activity, call.arguments))
            "stop" -> result.success(controller.stop(activity))
            "isServiceRunning" -> result.success(controller.isServiceRunning())
            "getPermissionStatus" -> result.success(permissions.getPermissionStatus(activity).name)
            "requestPermission" -> permissions.requestPermission(activity, object : PermissionResultListener {
                // The pending Result is answered once the manager calls back, with the enum's name
                // such as GRANTED.
                override fun onResult(status: PermissionStatus) = result.success(status.name)

                // A failure becomes an error reply whose code is the enum name, with no message or
                // details.
                override fun onFailure(failure: PermissionFailure) = result.error(failure.name, null, null)
            })
            else -> result.notImplemented()
        }
    }
}
