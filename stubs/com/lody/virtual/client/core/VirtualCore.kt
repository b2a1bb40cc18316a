// Stand-in for the virtual-space engine, which runs apps inside this app (not rebuilt). It keeps the clones and
// their user ids in memory from startup on, launches a clone as the app's own launcher activity, and pins a
// clone's shortcut.
package com.lody.virtual.client.core

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Icon
import com.lody.virtual.remote.InstalledAppInfo

class VirtualCore private constructor() {
    /** Styles a pinned shortcut's icon and label. */
    interface OnEmitShortcutListener {
        fun getIcon(origin: Bitmap?): Bitmap?
        fun getName(origin: String): String
    }

    private lateinit var context: Context
    private val clones = HashMap<String, InstalledAppInfo>()

    fun startup(context: Context) {
        this.context = context.applicationContext
        clones.clear()
    }

    fun getInstalledAppInfo(pkg: String, flags: Int): InstalledAppInfo? = clones[pkg]

    /** Installs pkg for the next free user id and gives that id. */
    fun install(pkg: String): Int {
        val info = clones.getOrPut(pkg) { InstalledAppInfo(pkg) }
        val userId = generateSequence(0) { it + 1 }.first { it !in info.userIds }
        info.userIds.add(userId)
        return userId
    }

    fun uninstall(pkg: String, userId: Int): Boolean {
        val info = clones[pkg] ?: return false
        val removed = info.userIds.remove(userId)
        if (info.userIds.isEmpty()) clones.remove(pkg)
        return removed
    }

    private fun isInstalled(pkg: String, userId: Int) = clones[pkg]?.userIds?.contains(userId) == true

    fun launch(from: Context, pkg: String, userId: Int): Boolean {
        if (!isInstalled(pkg, userId)) return false
        val intent = from.packageManager.getLaunchIntentForPackage(pkg) ?: return false
        from.startActivity(intent)
        return true
    }

    // Every user's clone runs as the app itself here, so its process is the one to end.
    fun kill(pkg: String, userId: Int) {
        context.getSystemService(ActivityManager::class.java).killBackgroundProcesses(pkg)
    }

    /** Pins shortcut "pkg@userId" styled by listener, opening intent with the clone's package and user id. */
    fun createShortcut(userId: Int, pkg: String, intent: Intent, listener: OnEmitShortcutListener): Boolean {
        if (!isInstalled(pkg, userId)) return false
        val pm = context.packageManager
        val app = pm.getApplicationInfo(pkg, 0)
        val label = listener.getName(app.loadLabel(pm).toString())
        intent.putExtra("pkg", pkg).putExtra("userId", userId)
        if (intent.action == null) intent.action = Intent.ACTION_VIEW
        val builder = ShortcutInfo.Builder(context, "$pkg@$userId").setShortLabel(label).setLongLabel(label).setIntent(intent)
        val drawable = app.loadIcon(pm)
        val icon = Bitmap.createBitmap(drawable.intrinsicWidth.coerceAtLeast(1), drawable.intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, icon.width, icon.height)
        drawable.draw(Canvas(icon))
        listener.getIcon(icon)?.let { builder.setIcon(Icon.createWithBitmap(it)) }
        return context.getSystemService(ShortcutManager::class.java).requestPinShortcut(builder.build(), null)
    }

    companion object {
        private val instance = VirtualCore()

        @JvmStatic
        fun get(): VirtualCore = instance
    }
}
