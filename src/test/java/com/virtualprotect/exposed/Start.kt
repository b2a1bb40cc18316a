package com.virtualprotect.exposed

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Looper
import com.hyphenate.chat.ChatClient
import com.virtualprotect.exposed.activity.MainActivity
import com.virtualprotect.exposed.app.App
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

/**
 * The start: installs the apps of the calls file (-Dcalls=FILE, default calls.json), launches MainActivity, then plays
 * the Dart side: each step is a call {channel, method, args}, a helpdesk server message {message} or an answer to the
 * last permission request {permission: grant, deny or cancel}, followed by what it left behind.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val script = JSONObject(System.getProperty("calls")?.let { File(it).readText() }
            ?: javaClass.getResource("/calls.json")!!.readText())
        val apps = script.optJSONArray("apps")
        for (i in 0 until (apps?.length() ?: 0)) {
            val app = apps!!.getJSONObject(i)
            val abis = app.getJSONArray("abis")
            installApp(app.getString("pkg"), app.getString("label"), List(abis.length()) { abis.getString(it) })
        }
        val session = Session()
        val steps = script.getJSONArray("steps")
        for (i in 0 until steps.length()) {
            val step = steps.getJSONObject(i)
            println("> $step")
            when {
                step.has("message") -> ChatClient.getInstance().deliverText(step.getString("message"))
                step.has("permission") -> session.answerPermission(step.getString("permission"))
                else -> session.call(step.getString("channel"), step.getString("method"),
                    step.optJSONObject("args")?.let { args -> args.keys().asSequence().associateWith { args.get(it) } }) { println("< $it") }
            }
            session.report()
        }
    }
}

/** Installs a launchable app whose package file holds lib/<abi>/ entries. */
fun installApp(pkg: String, label: String, abis: List<String>) {
    val context = RuntimeEnvironment.getApplication()
    val apk = File(context.filesDir, "$pkg.apk")
    ZipOutputStream(apk.outputStream()).use { zip ->
        zip.putNextEntry(ZipEntry("classes.dex"))
        zip.write(pkg.toByteArray())
        for (abi in abis) {
            zip.putNextEntry(ZipEntry("lib/$abi/libmain.so"))
            zip.write(abi.toByteArray())
        }
    }
    val app = ApplicationInfo().apply {
        packageName = pkg
        sourceDir = apk.path
        nonLocalizedLabel = label
    }
    val packages = shadowOf(context.packageManager)
    packages.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
    packages.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = app } })
}

/** A reply as the Dart side gets it: a value, an error (code, message) or notImplemented. */
class Reply(private val onReply: (Reply) -> Unit = {}) : MethodChannel.Result {
    var done = false
    var value: Any? = null
    var error: String? = null
    var message: String? = null

    override fun success(result: Any?) = finish { value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = finish { error = errorCode; message = errorMessage }
    override fun notImplemented() = finish { error = "notImplemented" }

    private fun finish(set: () -> Unit) {
        set()
        done = true
        onReply(this)
    }

    override fun toString() = if (error != null) "error $error $message" else "$value"
}

/** MainActivity launched as Android would, with the Dart side's view of it. */
class Session {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val application = shadowOf(RuntimeEnvironment.getApplication())
    private var service: ServiceController<out Service>? = null
    private var toasts = ShadowToast.shownToastCount()
    private var notifications = ""

    /** Sends a call and waits up to 2 s for its reply, running the main thread's work. */
    fun call(channel: String, method: String, args: Map<String, Any?>? = null, onReply: (Reply) -> Unit = {}): Reply {
        val reply = Reply(onReply)
        activity.flutterEngine!!.dartExecutor.invokeMethod("plugins.${App.channelPrefix()}/$channel", method, args, reply)
        val end = System.currentTimeMillis() + 2000
        do {
            shadowOf(Looper.getMainLooper()).idle()
        } while (!reply.done && System.currentTimeMillis() < end && Thread.sleep(10) == Unit)
        return reply
    }

    /** Answers the last permission request as the user would: grant, deny or cancel. */
    fun answerPermission(answer: String) {
        val request = shadowOf(activity).lastRequestedPermission
        val granted = answer == "grant"
        if (granted) application.grantPermissions(*request.requestedPermissions) else application.denyPermissions(*request.requestedPermissions)
        val results = IntArray(if (answer == "cancel") 0 else request.requestedPermissions.size) {
            if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Hands each started service its intent as Android would, and gives the intents. */
    fun runServices(): List<Intent> = generateSequence { application.nextStartedService }.toList().onEach { intent ->
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Service>
        val controller = service ?: Robolectric.buildService(type, intent).create()
        controller.withIntent(intent).startCommand(0, 1)
        service = if (shadowOf(controller.get()).isStoppedBySelf) controller.destroy().let { null } else controller
    }

    /** Prints the started activities and services, a new toast and the notifications. */
    fun report() {
        generateSequence { application.nextStartedActivity }.forEach { println("  started activity ${describe(it)}") }
        runServices().forEach { println("  started service ${describe(it)}") }
        if (ShadowToast.shownToastCount() > toasts) println("  toast: ${ShadowToast.getTextOfLatestToast()}")
        toasts = ShadowToast.shownToastCount()
        val posted = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications
            .joinToString { "${it.extras.getCharSequence("android.title")} / ${it.extras.getCharSequence("android.text")}" }
        if (posted != notifications) println("  notifications: [$posted]")
        notifications = posted
    }

    private fun describe(intent: Intent) = listOfNotNull(intent.component?.className, intent.action, intent.data, intent.type,
        intent.extras?.let { extras -> extras.keySet().associateWith { extras.get(it).let { v -> if (v is Array<*>) v.toList() else v } } })
}
