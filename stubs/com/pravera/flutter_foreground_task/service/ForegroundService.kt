// Stand-in for the foreground-task plugin's service (not served). On each start command it reads the action and
// the data stored by qf: start, update and restart run it in the foreground with the stored notification; stop
// leaves the foreground and stops it. isRunningService tells whether it runs.
package com.pravera.flutter_foreground_task.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import qf.ActionSender
import qf.NotificationStore
import qf.ServiceStateStore

class ForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (ActionSender.instance.action(this) == "com.pravera.flutter_foreground_task.action.stop") {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            running = false
            return START_NOT_STICKY
        }
        val stored = NotificationStore.instance.prefs(this)
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Foreground service", NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        val notification = builder.setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(stored.getString(NotificationStore.TITLE, null))
            .setContentText(stored.getString(NotificationStore.TEXT, null))
            .setOngoing(true)
            .build()
        startForeground(ServiceStateStore.instance.prefs(this).getInt(ServiceStateStore.SERVICE_ID, 1000), notification)
        running = true
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "foreground_service"
        private var running = false

        val isRunningService get() = running
    }
}
