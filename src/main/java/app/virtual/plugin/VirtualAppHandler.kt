/*
 * Handles calls sent from Flutter over a method channel to manage app clones: apps run inside the
 * virtual core, addressed by package and user id, and standalone clone apks that are generated,
 * installed, launched and removed through the system. onMethodCall reads every possible argument
 * up front, then dispatches by method name to a private helper that replies through the Result.
 * Virtual-app calls go to a presenter or VirtualAppManager, while real-app calls go to
 * PackageManager, system intents and ClonePackager. Apk generation runs on an io thread, and
 * installation starts on the main thread. createShortcut either rebuilds a matching pinned
 * shortcut or lets the virtual core create one styled by ShortcutStyler.
 */
package app.virtual.plugin

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.content.res.AssetFileDescriptor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.content.FileProvider

import apk.AppChecker
import apk.ClonePackager

import com.lody.virtual.client.core.VirtualCore
import com.lody.virtual.remote.InstalledAppInfo
import com.virtualprotect.exposed.activity.ShortcutSplashActivity
import com.virtualprotect.exposed.app.App
import com.virtualprotect.exposed.virtual.AppInfoLite

import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.schedulers.Schedulers

import java.io.File
import java.io.IOException

import model.AppInfo

import repo.AppListSource
import repo.VirtualAppManager

class VirtualAppHandler(private val activity: Activity): MethodCallHandler {

    companion object {
        /**
         * The channel name is built from the configured plugin prefix, so the Dart side must open
         * "plugins.<prefix>/virtualPlugin" with the same prefix, and each registration installs a
         * fresh handler.
         */
        fun register(engine: FlutterEngine, activity: Activity) {
            val channel = MethodChannel(
                engine.dartExecutor,
                "plugins.${App.config.pluginPrefix}/virtualPlugin"
            )
            channel.setMethodCallHandler(VirtualAppHandler(activity))
        }

        /**
         * Replies with the key, which is the virtualPkg passed from prepareAppPackage, as soon as
         * the installer screen is started, not when installation finishes. An empty path becomes
         * error "1" instead.
         */
        private fun installApkFile(handler: VirtualAppHandler, result: Result, key: String, apkPath: String) {
            if (apkPath.isNotEmpty()) {
                handler.installApk(File(apkPath), handler.activity)
                result.success(key)
            } else {
                result.error("1", "apk文件为空", null)
            }
        }
    }


    @Throws(PackageManager.NameNotFoundException::class)
    override fun onMethodCall(call: MethodCall, result: Result) {
        // Every argument is read for every call, and an absent one is null. The !! in each branch
        // makes a missing required argument throw NullPointerException. Only token, title and icon
        // may be null.
        val pkg = call.argument<String>("pkg")
        val token = call.argument<String>("token")
        val isApk64 = call.argument<Boolean>("isApk64")
        val virtualPkg = call.argument<String>("virtualPkg")
        val appName = call.argument<String>("appName")
        val userId = call.argument<Int>("userId")
        val title = call.argument<String?>("title")
        val icon = call.argument<String?>("icon")
        when (call.method) {
            "isExtApk" -> replyIsExtApk(isApk64!!, result)
            "addVirtualApp" -> addVirtualApp(pkg!!, result)
            "launchVirtualApp" -> launchVirtualApp(pkg!!, userId!!, appName!!, result)
            "killVirtualApp" -> killVirtualApp(pkg!!, userId!!, result)
            "removeVirtualApp" -> removeVirtualApp(pkg!!, userId!!, result)
            "addRealApp" -> addRealApp(pkg!!, isApk64!!, virtualPkg!!, appName!!, result)
            "launchRealApp" -> launchRealApp(virtualPkg!!, token, result)
            "removeRealApp" -> uninstallRealApp(virtualPkg!!, result)
            "isApk64" -> checkApk64(pkg!!, result)
            "createShortcut" -> createShortcut(pkg!!, title, icon, userId!!, result)
        }
    }

    /**
     * Echoes the caller's isApk64 argument back unchanged and checks nothing.
     */
    private fun replyIsExtApk(isExt: Boolean, result: Result) {
        result.success(isExt)
    }

    /**
     * The presenter is asked to launch before the installed-app lookup, so an error reply does not
     * mean no launch was attempted. The lookup always uses user 0, whatever userId was passed.
     */
    private fun launchVirtualApp(pkg: String, userId: Int, appName: String, result: Result) {
        val presenter: VirtualAppContract.Presenter = VirtualAppPresenter(activity)
        val installed: InstalledAppInfo? = VirtualCore.get().getInstalledAppInfo(pkg, 0)
        presenter.launch(userId, pkg, appName)
        if (installed == null) {
            result.error("1", "分身不存在，请卸载分身重新添加", null)
            return
        }
        result.success(pkg)
    }

    private fun killVirtualApp(pkg: String, userId: Int, result: Result) {
        val presenter = VirtualAppPresenter(activity)
        presenter.kill(pkg, userId)
        result.success(pkg)
    }

    /**
     * Nothing replies here. The result travels with the query callback to presentMatchingApp, and
     * if no loaded app has this package, this class never answers the call.
     */
    private fun addVirtualApp(pkg: String, result: Result) {
        val sourceManager: AppListSource = VirtualAppManager(activity)
        val presenter: VirtualAppContract.Presenter = VirtualAppPresenter(activity)
        val appQuery = sourceManager.load(activity)
        appQuery.query { apps: List<AppInfo> ->
            presentMatchingApp(pkg, presenter, result, apps)
        }
    }

    /**
     * Replies true once remove returns. The outcome of the removal is not reported.
     */
    private fun removeVirtualApp(pkg: String, userId: Int, result: Result) {
        val appList = VirtualAppManager(activity)
        appList.remove(pkg, userId)
        result.success(true)
    }

    /**
     * The caller's appName overwrites the label read from the package manager before the app is
     * handed to packaging.
     */
    private fun addRealApp(pkg: String, isApk64: Boolean, virtualPkg: String, name: String, result: Result) {
        val appInfo: AppInfo? = findInstalledApp(pkg)
        if (appInfo != null) {
            appInfo.name = name
            prepareAppPackage(appInfo, isApk64, virtualPkg, result)
        } else {
            result.error("1", "应用不存在",null)
        }
    }

    /**
     * Rebuilds a launcher intent for the resolved main activity class, adding the token as an
     * extra and starting it in a new task. It throws if the package has no launch intent.
     * ClonePackager.reset() runs only after the start call returns.
     */
    private fun launchRealApp(pkg: String, token: String?, result: Result) {
        val manager = activity.packageManager
        val launchIntent = manager.getLaunchIntentForPackage(pkg)!!
        val component = launchIntent.component
        val className = component!!.className
        val intent = Intent()
        intent.putExtra("token", token)
        intent.setAction(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setComponent(ComponentName(pkg, className))
        activity.startActivity(intent)
        ClonePackager.reset()
        result.success(pkg)
    }

    /**
     * Only opens the system uninstall dialog and replies true at once, whether or not the user
     * confirms.
     */
    private fun uninstallRealApp(pkg: String, result: Result) {
        val intent = Intent(Intent.ACTION_DELETE, Uri.parse("package:$pkg"))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
        result.success(true)
    }

    @Throws(PackageManager.NameNotFoundException::class)
    private fun checkApk64(pkg: String, result: Result) {
        val isApk64 = AppChecker.isApk64(pkg, activity)
        result.success(isApk64)
    }

    // Updates an already pinned shortcut in place; otherwise lets the virtual core create a new one.
    private fun createShortcut(pkg: String, title: String?, icon: String?, userId: Int, result: Result) {
        val styler = ShortcutStyler(icon, this, title)
        // Below API 26, or when no pinned shortcut matches, control falls through to the virtual
        // core path further down.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val shortcutManager = activity.applicationContext.getSystemService(ShortcutManager::class.java)
            val pinnedShortcuts = shortcutManager.pinnedShortcuts
            var origin: ShortcutInfo? = null
            // Shortcut ids combine the package and the virtual user id
            val uid = "$pkg@$userId"
            // Every other pinned shortcut is kept unchanged, so updateShortcuts receives the full
            // pinned set plus the rebuilt entry. For example, with pkg "com.x" and userId 0 and
            // pinned ids "a@0", "com.x@0" and "b@10", origin is "com.x@0" and the list holds
            // "a@0", "b@10", then the rebuilt one.
            val shortcuts = ArrayList<ShortcutInfo>()
            if (pinnedShortcuts.size > 0) {
                for (info in pinnedShortcuts) {
                    if (info.id == uid) {
                        origin = info
                        continue
                    }
                    shortcuts.add(info)
                }
                if (origin != null) {
                    // The label is the caller's title when given, otherwise the existing long
                    // label.
                    val name = styler.getName(origin.longLabel.toString())
                    val builder = ShortcutInfo.Builder(activity, uid)
                    builder.setLongLabel(name).setShortLabel(name)
                    // When icon is null or the asset fails to load, the builder gets no icon,
                    // because origin's icon is not copied.
                    if (icon != null) {
                        val iconBitmap: Bitmap? = loadAssetBitmap(activity, icon)
                        if (iconBitmap != null) {
                            val newIcon = Icon.createWithBitmap(iconBitmap)
                            builder.setIcon(newIcon)
                        }
                    }
                    // Copying the old intent keeps the rebuilt shortcut pointing at the same
                    // target.
                    if (origin.intent != null) {
                        builder.setIntent(origin.intent!!)
                    }
                    shortcuts.add(builder.build())
                    shortcutManager.updateShortcuts(shortcuts)
                    result.success(true)
                    return
                }
            }
        }
        // The virtual core builds the shortcut around ShortcutSplashActivity and calls back into
        // the styler for the icon and name. Its success flag is only logged, and the reply is true
        // either way.
        val intent = Intent(activity, ShortcutSplashActivity::class.java)
        val success: Boolean = VirtualCore.get().createShortcut(userId, pkg, intent, styler)
        Log.e("=========", "createShortcut:$success, title:$title, icon:$icon")
        result.success(true)
    }

    // Builds the clone apk off the main thread, then starts its installation on the main thread.
    private fun prepareAppPackage(appInfo: AppInfo, isApk64: Boolean, virtualPkg: String, result: Result) {
        // Only a generated path is emitted. Failures reply directly on the UI thread instead of
        // through onError, so the subscriber sees at most one item and the result is answered
        // once.
        Observable.create { emitter: ObservableEmitter<String> ->
            try {
                val apkPath = ClonePackager(activity).generate(appInfo, isApk64, virtualPkg)
                if (apkPath != null) {
                    emitter.onNext(apkPath)
                } else {
                    activity.runOnUiThread { reportCloneFailure(result) }
                }
            }catch (e: Exception) {
                activity.runOnUiThread { reportCloneError(result) }
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe{apkPath: String ->
                installApkFile(this, result, virtualPkg, apkPath)
            }
    }

    private fun installApk(apk: File, activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val inputUri = FileProvider.getUriForFile(
                activity.applicationContext,
                "com.virtualprotect.exposed.fileProvider",
                apk
            )
            val intent = Intent(Intent.ACTION_VIEW)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(inputUri, "application/vnd.android.package-archive")
            activity.startActivity(intent)
        } else {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
        }
    }

    /**
     * Linear scan of the installed applications, returning the first package match with its icon
     * and label loaded. It returns null when the package is absent or not visible to this app.
     */
    private fun findInstalledApp(pkg: String): AppInfo? {
        val manager = activity.packageManager
        val applications = manager.getInstalledApplications(0)
        for (app in applications) {
            if (app.packageName == pkg) {
                return AppInfo(
                    pkg,
                    app.loadIcon(manager),
                    app.loadLabel(manager)
                )
            }
        }
        return null
    }

    /**
     * Maps the Flutter asset path to its key inside the apk assets before opening it. openFd fails
     * on compressed assets. Any IOException is printed and null is returned, so callers must
     * handle a missing bitmap.
     */
    private fun loadAssetBitmap(context: Context, src: String): Bitmap? {
        var origin: Bitmap? = null
        val assets = context.assets
        val key = FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(src)
        var fileDescriptor: AssetFileDescriptor? = null
        try {
            fileDescriptor = assets.openFd(key)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        if (fileDescriptor != null) {
            try {
                origin = fileDescriptor.createInputStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return origin
    }

    // Replaces the shortcut's icon and label with the ones passed from Flutter, when given.
    class ShortcutStyler(private val icon: String?, private val handler: VirtualAppHandler, private val title: String?): VirtualCore.OnEmitShortcutListener {
        /**
         * Falls back to the bitmap supplied by the caller when icon is null or empty, or when the
         * asset cannot be decoded.
         */
        override fun getIcon(origin: Bitmap?): Bitmap? {
            if (!icon.isNullOrEmpty()) {
                val asset: Bitmap? = handler.loadAssetBitmap(handler.activity, icon)
                if (asset != null) {
                    return asset
                }
            }
            return origin
        }

        /**
         * Only a null title falls back. An empty title is used as given, unlike an empty icon.
         */
        override fun getName(origin: String): String {
            return title ?: origin
        }
    }

}

/**
 * Used when the packager returns null, while reportCloneError covers a thrown exception. Both send
 * the same code "1" and message.
 */
private fun reportCloneFailure(result: Result) {
    result.error("1", "生成分身包失败", null)
}

private fun reportCloneError(result: Result) {
    result.error("1", "生成分身包失败", null)
}

/**
 * Only the first app with a matching package is hidden, wrapped in AppInfoLite and presented with
 * the result. With no match, nothing is presented.
 */
private fun presentMatchingApp(pkg: String, presenter: VirtualAppContract.Presenter, result: Result, apps: List<AppInfo>) {
    for (appInfo in apps) {
        if (appInfo.packageName == pkg) {
            appInfo.visible = false
            presenter.presentApp(AppInfoLite(appInfo), result)
            break
        }
    }
}
