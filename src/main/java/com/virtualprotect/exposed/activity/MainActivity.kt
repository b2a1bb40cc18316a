/*
 * Hosts the Flutter engine, registers the three native channel handlers on it, and serves as the
 * ServiceProvider that ServiceHandler casts it to. It holds one foreground-service controller and
 * one permission manager for its whole lifetime. System permission results are forwarded to that
 * manager, which is how a pending requestPermission call gets its reply.
 */
package com.virtualprotect.exposed.activity

import app.chat.KefuChatHandler
import app.service.ForegroundServiceController
import app.service.NotificationPermissionManager
import app.service.ServiceHandler
import app.service.ServiceProvider
import app.virtual.plugin.VirtualAppHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity(), ServiceProvider {
    private val serviceController = ForegroundServiceController()
    private val permissionManager = NotificationPermissionManager()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        KefuChatHandler.registerWith(flutterEngine, this)
        VirtualAppHandler.register(flutterEngine, this)
        // ServiceHandler casts this activity to ServiceProvider, which it implements.
        ServiceHandler.register(flutterEngine, this)
    }

    override fun getForegroundServiceController(): ForegroundServiceController = serviceController

    override fun getNotificationPermissionManager(): NotificationPermissionManager = permissionManager

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Without this forwarding, the listener that ServiceHandler passes to requestPermission
        // would never be called.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
