/*
 * Sends lifecycle commands to the flutter_foreground_task ForegroundService. Each of start,
 * restart, update and stop first sends an action string through ActionSender. It then saves,
 * updates or clears state in NotificationStore and ServiceStateStore, and only after that delivers
 * an intent to the service. Each method returns true once the intent is delivered and false if
 * anything throws.
 */
package app.service

import android.content.Context
import android.content.Intent
import android.os.Build
import com.pravera.flutter_foreground_task.service.ForegroundService
import qf.ActionSender
import qf.NotificationStore
import qf.ServiceStateStore

class ForegroundServiceController {

    /**
     * arguments is unused, and restart leaves both stores untouched.
     */
    fun restart(context: Context, arguments: Any?): Boolean {
        try {
            val serviceIntent = Intent(context, ForegroundService::class.java)

            ActionSender.instance.send(context, "com.pravera.flutter_foreground_task.action.restart")

            // From Android O, startForegroundService is the call that lets a service be started
            // while the app may be in the background. Older versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }

            return true
        } catch (e: Exception) {
            return false;
        }
    }

    fun start(context: Context, arguments: Any?): Boolean {
        try {
            val serviceIntent = Intent(context, ForegroundService::class.java)
            // Arguments that are not a Map, including null, reach the stores as null.
            val data = if (arguments is Map<*, *>) arguments else null
            ActionSender.instance.send(context, "com.pravera.flutter_foreground_task.action.start")
            NotificationStore.instance.save(context, data)
            ServiceStateStore.instance.save(context, data)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }

            return true
        } catch (e: Exception) {
            return false;
        }
    }

    fun stop(context: Context): Boolean {
        // When the service is not running, returns false without sending the stop action or
        // clearing the stored state.
        if (ForegroundService.isRunningService) {
            try {
                val serviceIntent = Intent(context, ForegroundService::class.java)

                ActionSender.instance.send(context, "com.pravera.flutter_foreground_task.action.stop")
                NotificationStore.instance.clear(context)
                ServiceStateStore.instance.clear(context)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Stop still starts the service with the plain intent. The stop action was
                    // already sent through ActionSender above.
                    context.startForegroundService(serviceIntent)
                } else {
                    context.startService(serviceIntent)
                }

                return true
            } catch (e: Exception) {
                return false;
            }
        }

        return false
    }

    fun update(context: Context, arguments: Any?): Boolean {
        try {
            val serviceIntent = Intent(context, ForegroundService::class.java)
            val data = if (arguments is Map<*, *>) arguments else null

            ActionSender.instance.send(context, "com.pravera.flutter_foreground_task.action.update")
            NotificationStore.instance.update(context, data)
            ServiceStateStore.instance.update(context, data)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }

            return true
        } catch (e: Exception) {
            return false;
        }
    }

    fun isServiceRunning(): Boolean {
        return ForegroundService.isRunningService
    }
}
