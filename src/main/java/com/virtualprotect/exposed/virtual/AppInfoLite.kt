package com.virtualprotect.exposed.virtual

import model.AppInfo

/** What installing an app into the virtual space needs of it. */
class AppInfoLite(appInfo: AppInfo) {
    val packageName: String = appInfo.packageName
}
