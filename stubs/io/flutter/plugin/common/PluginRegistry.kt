// Stand-in for Flutter's PluginRegistry: the listener a plugin gives for permission results.
package io.flutter.plugin.common

interface PluginRegistry {
    interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean
    }
}
