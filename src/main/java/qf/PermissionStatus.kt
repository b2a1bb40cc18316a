/*
 * Outcomes of the notification permission, sent over the channel by their names.
 */
package qf

enum class PermissionStatus {
    GRANTED,
    DENIED,
    PERMANENTLY_DENIED
}
