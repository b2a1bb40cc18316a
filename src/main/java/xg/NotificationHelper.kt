/*
 * Posts a notification from anywhere, taking its context from App.instance. On Android O and later
 * it creates the channel first, because a builder there needs a channel id.
 */
package xg

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import com.virtualprotect.exposed.app.App

object NotificationHelper {
    private const val CHANNEL_ID = "messages"

    /** Posts a notification under id that opens intent. */
    fun show(title: String, content: String, id: Int, intent: Intent) {
        val context = App.instance
        val manager = context.getSystemService(NotificationManager::class.java)
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating a channel that already exists only updates its name, so the channel can
            // be created again on every call.
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "消息", NotificationManager.IMPORTANCE_DEFAULT))
            Notification.Builder(context, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(context)
        }
        // The id is also the request code, so each id keeps its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces an earlier intent's extras under the same id, and
        // FLAG_IMMUTABLE is required from Android 12.
        val pending = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        builder.setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle(title)
            .setContentText(content)
            .setContentIntent(pending)
            .setAutoCancel(true)
        // A later call with the same id replaces the notification already shown.
        manager.notify(id, builder.build())
    }
}
