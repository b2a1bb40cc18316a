/*
 * Why a permission request ended without a status; its name becomes the channel's error code.
 */
package pf

enum class PermissionFailure {
    NOTIFICATION_PERMISSION_REQUEST_CANCELLED
}
