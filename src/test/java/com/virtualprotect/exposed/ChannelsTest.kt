/*
 * Drives MainActivity's three channels under Robolectric the way the Dart side calls them. It
 * checks both the replies and the effects they leave: started activities, toasts, notifications,
 * pinned shortcuts, files in the cache and services. setUp installs a launchable Notes app and
 * builds a fresh Session, and each test then goes through the kf, virtual or service helper.
 * Session idles the main looper after every call, so replies and posted work have landed before
 * the assertions run.
 */
package com.virtualprotect.exposed

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ShortcutManager
import apk.ClonePackager
import com.hyphenate.chat.ChatClient
import com.hyphenate.helpdesk.callback.Callback
import com.hyphenate.helpdesk.easeui.ui.ChatActivity
import com.virtualprotect.exposed.activity.ShortcutSplashActivity
import java.io.File
import java.util.zip.ZipFile
import model.AppInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Each call of MainActivity's real channels, as the Dart side makes it. */
@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    private val notes = "com.example.notes"
    private lateinit var session: Session
    /**
     * Lazy, because the application exists only after the runner has set the test up.
     */
    private val application by lazy { shadowOf(RuntimeEnvironment.getApplication()) }

    @Before
    fun setUp() {
        // A new ChatClient per test, so a login from an earlier test does not carry over.
        ChatClient.current = ChatClient()
        // Notes gets one 64-bit and one 32-bit library, so the clone tests can tell which family
        // was kept.
        installApp(notes, "Notes", listOf("arm64-v8a", "armeabi-v7a"))
        session = Session()
    }

    /**
     * Args become a map as Dart sends them, and each helper names only the channel's suffix.
     */
    private fun kf(method: String, vararg args: Pair<String, Any?>) = session.call("kfPlugin", method, mapOf(*args))

    private fun virtual(method: String, vararg args: Pair<String, Any?>) = session.call("virtualPlugin", method, mapOf(*args))

    private fun service(method: String, vararg args: Pair<String, Any?>) = session.call("servicePlugin", method, mapOf(*args))

    /**
     * Every notification currently posted, read from the shadow manager.
     */
    private fun notifications() =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun registerLogsInAndServerMessagePostsNotificationOpeningChat() {
        // A blank id still replies true, but it does not log in.
        assertEquals(true, kf("register_for_hx_kf", "uninonid" to "").value)
        assertFalse(ChatClient.getInstance().isLoggedInBefore)
        assertEquals(true, kf("register_for_hx_kf", "uninonid" to "u1", "nickname" to "Ann").value)
        assertTrue(ChatClient.getInstance().isLoggedInBefore)
        var refused = 0
        // After registration, a direct login that uses the id as the password is refused with
        // ERROR_WRONG_PASSWORD.
        ChatClient.getInstance().login("u1", "u1", object : Callback {
            override fun onSuccess() {}
            override fun onError(code: Int, error: String?) { refused = code }
            override fun onProgress(progress: Int, status: String?) {}
        })
        assertEquals(ChatClient.ERROR_WRONG_PASSWORD, refused)
        // One server text must raise exactly one notification, whose content intent opens
        // ChatActivity.
        ChatClient.getInstance().deliverText("你好")
        val notification = notifications().single()
        assertEquals("新的客服消息" to "你好", notification.extras.let { it.getString("android.title") to it.getString("android.text") })
        assertEquals(ChatActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun toHxKfOpensChatScreenWithVisitorInfo() {
        // Registers first, so that toHxKf can log in and start the chat screen with the visitor's
        // name and nickname.
        kf("register_for_hx_kf", "uninonid" to "u1", "nickname" to "Ann")
        assertEquals(true, kf("toHxKf", "unionid" to "u1", "nickname" to "Ann").value)
        val chat = application.nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals("u1", chat.getStringExtra("name"))
        assertEquals("Ann", chat.getStringExtra("nickname"))
        assertEquals("版本：1,渠道：official,位数：32", chat.getStringExtra("description"))
    }

    @Test
    fun toHxKfToastsBlankNameAndFailedLogin() {
        // A blank id only toasts, and an unknown one toasts with ERROR_USER_NOT_FOUND.
        kf("toHxKf", "unionid" to " ")
        assertEquals("客服系统初始化失败，用户名为空", ShadowToast.getTextOfLatestToast())
        kf("toHxKf", "unionid" to "stranger")
        assertEquals("客服系统初始化失败，错误码:${ChatClient.ERROR_USER_NOT_FOUND}", ShadowToast.getTextOfLatestToast())
        // Neither failure starts an activity.
        assertEquals(null, application.nextStartedActivity)
    }

    @Test
    fun toWechatKfAsksToInstallWechat() {
        // With nothing installed to open, the call only toasts.
        kf("toWechatKf")
        assertEquals("请先安装微信！", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun isExtApkEchoes() {
        // isExtApk replies with the isApk64 argument it was given.
        assertEquals(true, virtual("isExtApk", "isApk64" to true).value)
    }

    @Test
    fun addVirtualAppRepliesNextUserId() {
        // Adding the same package again gets the next user id: 0 first, then 1.
        assertEquals(0, virtual("addVirtualApp", "pkg" to notes).value)
        assertEquals(1, virtual("addVirtualApp", "pkg" to notes).value)
    }

    @Test
    fun launchKillAndRemoveVirtualApp() {
        // Launching before any clone exists replies error code 1 with a message.
        val absent = virtual("launchVirtualApp", "pkg" to notes, "userId" to 0, "appName" to "Notes")
        assertEquals("1" to "分身不存在，请卸载分身重新添加", absent.error to absent.message)
        virtual("addVirtualApp", "pkg" to notes)
        // Once added, launch replies the package and starts the app's launcher activity.
        assertEquals(notes, virtual("launchVirtualApp", "pkg" to notes, "userId" to 0, "appName" to "Notes").value)
        assertEquals("$notes.Main", application.nextStartedActivity.component!!.className)
        // kill replies the package, remove replies true, and later launches fail again.
        assertEquals(notes, virtual("killVirtualApp", "pkg" to notes, "userId" to 0).value)
        assertEquals(true, virtual("removeVirtualApp", "pkg" to notes, "userId" to 0).value)
        assertEquals("1", virtual("launchVirtualApp", "pkg" to notes, "userId" to 0, "appName" to "Notes").error)
    }

    @Test
    fun createShortcutPinsThenUpdatesAndSplashLaunchesClone() {
        // The clone must exist, because the splash activity launches it.
        virtual("addVirtualApp", "pkg" to notes)
        val shortcuts = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager::class.java)
        // The shortcut id is pkg@userId, so a second call with the same pair updates the pinned
        // shortcut instead of adding one.
        assertEquals(true, virtual("createShortcut", "pkg" to notes, "title" to "Work", "userId" to 0).value)
        val pinned = shortcuts.pinnedShortcuts.single()
        assertEquals("$notes@0" to "Work", pinned.id to pinned.shortLabel)
        assertEquals(true, virtual("createShortcut", "pkg" to notes, "title" to "Home", "userId" to 0).value)
        val updated = shortcuts.pinnedShortcuts.single()
        assertEquals("Home", updated.longLabel)
        // filterEquals ignores extras, so this checks only that the action, data and component are
        // unchanged.
        assertTrue(updated.intent!!.filterEquals(pinned.intent))

        // Replaying the shortcut's intent starts Notes' main activity, and the splash finishes.
        val splash = Robolectric.buildActivity(ShortcutSplashActivity::class.java, updated.intent).create().get()
        assertEquals("$notes.Main", application.nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun addRealAppInstallsCloneWithChosenLibraries() {
        // An unknown package replies error code 1 with a message.
        val missing = virtual("addRealApp", "pkg" to "com.missing", "isApk64" to true, "virtualPkg" to "com.clone.one", "appName" to "One")
        assertEquals("1" to "应用不存在", missing.error to missing.message)
        // With isApk64 true, the reply is the virtual package name and an install intent for the
        // package file follows.
        assertEquals("com.clone.one", virtual("addRealApp", "pkg" to notes, "isApk64" to true, "virtualPkg" to "com.clone.one", "appName" to "One").value)
        val install = application.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
        // The file is offered through the app's file provider as cache/<virtualPkg>.apk.
        assertEquals("content://com.virtualprotect.exposed.fileProvider/cache/com.clone.one.apk", install.data.toString())
        val names = ZipFile(File(RuntimeEnvironment.getApplication().cacheDir, "com.clone.one.apk")).use { zip -> zip.entries().toList().map { it.name } }
        // Only the arm64-v8a library survives the copy.
        assertTrue("lib/arm64-v8a/libmain.so" in names)
        assertFalse("lib/armeabi-v7a/libmain.so" in names)
    }

    @Test
    fun launchRealAppStartsLauncherWithTokenAndDeletesClonePackage() {
        // Built directly: androidx's FileProvider keeps the first test's folders for the whole run.
        val clone = File(ClonePackager(session.activity).generate(AppInfo(notes, null, "Notes"), false, "com.clone.one")!!)
        val names = ZipFile(clone).use { zip -> zip.entries().toList().map { it.name } }
        assertEquals(listOf("lib/armeabi-v7a/libmain.so"), names.filter { it.startsWith("lib/") })
        // launchRealApp starts the launcher of the package named by virtualPkg, with the token as
        // an extra.
        assertEquals(notes, virtual("launchRealApp", "virtualPkg" to notes, "token" to "t1").value)
        val launch = application.nextStartedActivity
        assertEquals("$notes.Main" to "t1", launch.component!!.className to launch.getStringExtra("token"))
        // The launch must also have deleted the package file that generate wrote.
        assertFalse(clone.exists())
    }

    @Test
    fun removeRealAppStartsUninstall() {
        // Uninstalling is only requested, through an ACTION_DELETE intent for
        // package:<virtualPkg>.
        assertEquals(true, virtual("removeRealApp", "virtualPkg" to notes).value)
        val uninstall = application.nextStartedActivity
        assertEquals(Intent.ACTION_DELETE to "package:$notes", uninstall.action to uninstall.data.toString())
    }

    @Test
    fun isApk64ReadsInstalledPackage() {
        // Old has only a 32-bit library and Plain has none, so "any 64-bit ABI or none at all"
        // gives false for Old and true for Plain.
        installApp("com.example.old", "Old", listOf("armeabi-v7a"))
        installApp("com.example.plain", "Plain", listOf())
        assertEquals(true, virtual("isApk64", "pkg" to notes).value)
        assertEquals(false, virtual("isApk64", "pkg" to "com.example.old").value)
        assertEquals(true, virtual("isApk64", "pkg" to "com.example.plain").value)
        // A package that is not installed replies with the error code "error".
        assertEquals("error", virtual("isApk64", "pkg" to "com.missing").error)
    }

    @Test
    fun clonePackagerGivesNullForUnreadablePackage() {
        // Without its file, Notes' sourceDir cannot be read, so generate gives null.
        File(RuntimeEnvironment.getApplication().filesDir, "$notes.apk").delete()
        assertEquals(null, ClonePackager(session.activity).generate(AppInfo(notes, null, "Notes"), true, "com.clone.one"))
    }

    @Test
    fun foregroundServiceStartsUpdatesAndStops() {
        // Stopping before any start replies false.
        assertEquals(false, service("stop").value)
        // The arguments carry the notification's title, its text and the service id; the service
        // only runs once runServices delivers its intent.
        assertEquals(true, service("start", "title" to "Protected", "text" to "Running", "serviceId" to 7).value)
        session.runServices()
        assertEquals(true, service("isServiceRunning").value)
        assertEquals("Running", notifications().single().extras.getString("android.text"))
        // update writes only the keys it is given, so the title survives.
        assertEquals(true, service("update", "text" to "Still running").value)
        session.runServices()
        assertEquals("Protected" to "Still running", notifications().single().extras.let { it.getString("android.title") to it.getString("android.text") })
        assertEquals(true, service("restart").value)
        session.runServices()
        // Stopping ends the service and removes its notification.
        assertEquals(true, service("stop").value)
        session.runServices()
        assertEquals(false, service("isServiceRunning").value)
        assertTrue(notifications().isEmpty())
    }

    @Test
    fun requestPermissionGranted() {
        // Before any request the status is DENIED.
        assertEquals("DENIED", service("getPermissionStatus").value)
        // The reply stays pending until answerPermission feeds a result back through MainActivity.
        val reply = service("requestPermission")
        session.answerPermission("grant")
        assertEquals("GRANTED", reply.value)
        assertEquals("GRANTED", service("getPermissionStatus").value)
    }

    @Test
    fun requestPermissionDeniedOrCancelled() {
        val denied = service("requestPermission")
        // A denial is reported as PERMANENTLY_DENIED, and later status checks agree.
        session.answerPermission("deny")
        assertEquals("PERMANENTLY_DENIED", denied.value)
        assertEquals("PERMANENTLY_DENIED", service("getPermissionStatus").value)
        val cancelled = service("requestPermission")
        // Cancelling passes empty result arrays, which ends the request with the cancelled failure
        // code.
        session.answerPermission("cancel")
        assertEquals("NOTIFICATION_PERMISSION_REQUEST_CANCELLED", cancelled.error)
    }
}
