// Stand-in for the virtual-space engine's record of an app installed in the space, with the users it runs as.
package com.lody.virtual.remote

class InstalledAppInfo(@JvmField val packageName: String) {
    val userIds = HashSet<Int>()
}
