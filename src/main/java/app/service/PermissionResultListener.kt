/*
 * Receives the outcome of a notification permission request: either a status or a failure.
 */
package app.service

import pf.PermissionFailure
import qf.PermissionStatus

interface PermissionResultListener {
    fun onResult(status: PermissionStatus)
    fun onFailure(failure: PermissionFailure)
}
