/*
 * Reports and requests the POST_NOTIFICATIONS permission, which exists from Android 13 (API 33);
 * below that version, every query and request reports GRANTED. requestPermission keeps the
 * activity and listener in fields until onRequestPermissionsResult uses them. That method saves
 * the outcome in SharedPreferences, calls the listener and resets the fields, so a second request
 * made before a result arrives replaces the first one's listener. getPermissionStatus combines the
 * live check with the saved outcome to tell DENIED from PERMANENTLY_DENIED.
 */
package app.service

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.PluginRegistry
import pf.PermissionFailure
import qf.PermissionStatus

class NotificationPermissionManager: PluginRegistry.RequestPermissionsResultListener {

    var activity: Activity? = null
    var callback: PermissionResultListener? = null

    /**
     * When the permission is missing, PERMANENTLY_DENIED requires both a saved PERMANENTLY_DENIED
     * and no rationale to show. A saved PERMANENTLY_DENIED with the rationale flag true, or no
     * saved value, gives DENIED.
     */
    fun getPermissionStatus(activity: Activity): PermissionStatus {
        val permission = Manifest.permission.POST_NOTIFICATIONS

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return PermissionStatus.GRANTED
        if (!isPermissionGranted(activity, permission)) {
            val prevStatus = getStoredStatus(activity, permission)

            if (prevStatus == PermissionStatus.PERMANENTLY_DENIED &&
                !activity.shouldShowRequestPermissionRationale(permission)) {
                return PermissionStatus.PERMANENTLY_DENIED
            }
        } else {
            return PermissionStatus.GRANTED
        }

        return PermissionStatus.DENIED
    }

    fun reset() {
        activity = null
        callback = null
    }

    /**
     * Returns null when nothing is saved for the permission; otherwise it turns the saved string
     * back into a status with valueOf.
     */
    fun getStoredStatus(context: Context, permission: String): PermissionStatus? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) ?: return null
        val value = prefs.getString(permission, null) ?: return null

        return PermissionStatus.valueOf(value)
    }

    fun requestPermission(activity: Activity, callback: PermissionResultListener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            callback.onResult(PermissionStatus.GRANTED)
        } else {
            this.activity = activity
            this.callback = callback

            ActivityCompat.requestPermissions(
                activity, arrayOf( Manifest.permission.POST_NOTIFICATIONS ), REQUEST_CODE
            )
        }
    }

    fun storeStatus(context: Context, permission: String, status: PermissionStatus) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) ?: return

        with (prefs.edit()) {
            putString(permission, status.toString())
            // commit writes synchronously, so the status is saved before
            // onRequestPermissionsResult calls the listener.
            commit()
        }
    }

    fun isPermissionGranted(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    @RequiresApi(33)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        // An empty result, as when the request is interrupted, is reported as a cancelled-request
        // failure. This check runs before the request code is compared.
        if (grantResults.isEmpty()) {
            callback?.onFailure(PermissionFailure.NOTIFICATION_PERMISSION_REQUEST_CANCELLED)
            reset()

            return false
        }

        var status: PermissionStatus = PermissionStatus.DENIED
        val permission: String = Manifest.permission.POST_NOTIFICATIONS

        if (requestCode == REQUEST_CODE) {
            val index = permissions.indexOf(permission)

            // indexOf gives -1 when the permission is absent, so that case falls through to the
            // rationale check.
            if (index >= 0 && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                status = PermissionStatus.GRANTED
            } else if (activity?.shouldShowRequestPermissionRationale(permission) == false) {
                status = PermissionStatus.PERMANENTLY_DENIED
            }

            if (activity != null) {
                storeStatus(activity!!, permission, status)
            }
            callback?.onResult(status)
            reset()

            return true
        }

        return false
    }

    companion object {
        const val PREFS_NAME = "PREV_PERMISSION_STATUS_PREFS"
        const val REQUEST_CODE = 100
    }
}
