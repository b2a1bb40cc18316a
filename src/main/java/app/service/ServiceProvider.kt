/*
 * Supplies a ForegroundServiceController and a NotificationPermissionManager to whoever implements
 * it.
 */
package app.service

interface ServiceProvider {
    fun getForegroundServiceController(): ForegroundServiceController

    fun getNotificationPermissionManager(): NotificationPermissionManager
}
