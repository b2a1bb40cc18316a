/*
 * Connects a Flutter method channel to the Hyphenate helpdesk chat client and to WeChat's open
 * customer service request. onMethodCall sends "register_for_hx_kf" to registerUser, which
 * initialises the client, adds a message listener and registers the user; RegisterCallback then
 * logs in. "toHxKf" goes to loginAndStartChat, which logs in if needed and opens the chat screen,
 * and "toWechatKf" opens WeChat. Registration and both logins share one password per username,
 * which passwordOf keeps in the "kefu" SharedPreferences.
 */
package app.chat

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.widget.Toast
import com.hyphenate.chat.ChatClient
import com.hyphenate.chat.ChatManager
import com.hyphenate.chat.EMTextMessageBody
import com.hyphenate.chat.Message
import com.hyphenate.helpdesk.easeui.UIProvider
import com.hyphenate.helpdesk.easeui.util.IntentBuilder
import com.hyphenate.helpdesk.model.ContentFactory
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.virtualprotect.exposed.app.App
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.UUID
import xg.AppInfo
import xg.NotificationHelper

class KefuChatHandler(private val activity: Activity) : MethodChannel.MethodCallHandler {
    private val serviceIMNumber = "YOUR_KEFU_IM_NUMBER"
    private val appKey = "YOUR_KEFU_APP_KEY"
    private val tenantId = "YOUR_KEFU_TENANT_ID"
    private val wxAppId = "YOUR_WECHAT_APP_ID"

    /**
     * Sets appKey and tenantId on the options and initialises the ChatClient singleton. The
     * message listener is added only when init returns true. When init returns false, the method
     * returns before UIProvider is initialised. If init throws, the exception is printed and
     * UIProvider is still initialised.
     */
    private fun initChatClient(userName: String?, nick: String?) {
        val options: ChatClient.Options = ChatClient.Options()
        options.appkey = appKey
        options.tenantId = tenantId

        try {
            val ret = ChatClient.getInstance().init(activity, options)

            if (ret) {
                // 添加新消息接收监听, 弹出通知消息
                ChatClient.getInstance().chatManager().addMessageListener(object : ChatManager.MessageListener {
                    override fun onMessage(msgs: List<Message>) {
                        if (msgs.isEmpty())
                            return

                        // Only the last message of each batch is considered. If a batch ends with
                        // an image, no notification appears, even when earlier items are text.
                        val msg = msgs[msgs.size-1].body()
                        if (msg != null && msg is EMTextMessageBody) {
                            val title = "新的客服消息"
                            val content = msg.message

                            // userName and nick are the values captured when this listener was
                            // added, not those of a later chat call.
                            val intent = buildChatIntent(userName, nick)

                            NotificationHelper.show(title, content, 1111, intent)
                        }
                    }

                    override fun onCmdMessage(msgs: List<Message>) {
                        Log.e("===========", "======onCmdMessage========")
                    }

                    override fun onMessageStatusUpdate() {
                    }

                    override fun onMessageSent() {
                        Log.e("===========", "====onMessageSent==========")
                    }
                })
            } else {
                return
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // 初始化UI
        UIProvider.getInstance().init(activity)
    }

    /**
     * Errors from initChatClient are swallowed so that registration is still attempted.
     * Registration runs asynchronously, and its outcome reaches only RegisterCallback, never the
     * Flutter result.
     */
    private fun registerUser(username: String, nickname: String?) {
        try {
            try {
                initChatClient(username, nickname)
            } catch (e: Exception) {}

            // This repeats the UIProvider init because initChatClient skips its own when the
            // client's init returns false.
            UIProvider.getInstance().init(activity)

            val password = passwordOf(username)
            ChatClient.getInstance().register(username, password, RegisterCallback(username, password))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The first call for a username creates a random UUID, saves it with apply and returns it.
     * Later calls return the saved value, so registration and every login for that name use the
     * same password.
     */
    private fun passwordOf(username: String): String {
        val prefs = activity.getSharedPreferences("kefu", Activity.MODE_PRIVATE)
        return prefs.getString(username, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(username, it).apply() }
    }

    private fun startChat(username: String?, nickname: String?) {
        val intent = buildChatIntent(username, nickname)
        activity.startActivity(intent)
    }

    /**
     * The visitor description is built from the version code, the CHANNEL_NAME meta-data value and
     * the literal "32". For example, version 57 and channel "abc" give "版本：57,渠道：abc,位数：32".
     */
    private fun buildChatIntent(username: String?, nickname: String?): Intent {
        val versionCode = AppInfo.getVersionCode(activity)
        val channelName = AppInfo.getAppMetaData(activity, "CHANNEL_NAME")

        return IntentBuilder(activity)
            .setServiceIMNumber(serviceIMNumber)
            .setTitleName("客服中心")
            .setVisitorInfo(ContentFactory.createVisitorInfo(null)
                .name(username)
                .description(String.format("版本：%s,渠道：%s,位数：%s", versionCode, channelName, "32"))
                .nickName(nickname)
            )
            .build()
    }

    /**
     * A null or blank username ends the call with false after a toast. Otherwise the chat opens at
     * once if the client reports an earlier login, or after a login with the stored password
     * succeeds. The login callbacks post the result to the UI thread, where Flutter expects
     * replies.
     */
    private fun loginAndStartChat(result: MethodChannel.Result, username: String?, nickname: String?) {
        if (username.isNullOrBlank()) {
            activity.runOnUiThread {
                Toast.makeText(activity, "客服系统初始化失败，用户名为空", Toast.LENGTH_LONG).show()
            }
            result.success(false)
            return
        }

        // A blank nickname falls back to the username: nickname "" with username "u1" gives "u1".
        val nick = if (nickname.isNullOrBlank()) username else nickname
        // Nothing on this path initialises the client. initChatClient is reached only through
        // register_for_hx_kf.
        if (ChatClient.getInstance().isLoggedInBefore) {
            startChat(username, nick)
            result.success(true)
        } else {
            ChatClient.getInstance().login(username, passwordOf(username), object: com.hyphenate.helpdesk.callback.Callback {
                override fun onSuccess() {
                    startChat(username, nick)
                    activity.runOnUiThread { result.success(true) }
                }

                override fun onError(code: Int, error: String?) {
                    activity.runOnUiThread {
                        Toast.makeText(activity, "客服系统初始化失败，错误码:${code}", Toast.LENGTH_LONG).show()
                        result.success(false)
                    }
                }

                override fun onProgress(progress: Int, status: String?) {
                }

            })
        }
    }

    /**
     * Shows a toast and stops when WeChat is not installed. When the installed version is below
     * SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT, no request is sent and nothing is shown.
     */
    private fun openWechatCustomerService() {
        val api = WXAPIFactory.createWXAPI(activity, wxAppId)
        if (!api.isWXAppInstalled) {
            Toast.makeText(activity, "请先安装微信！", Toast.LENGTH_LONG).show()
            return
        }

        api.registerApp(wxAppId)

        if (api.wxAppSupportAPI >= Build.SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT) {
            val req = WXOpenCustomerServiceChat.Req()
            req.corpId = "YOUR_WECHAT_CORP_ID"
            req.url = "https://work.weixin.qq.com/kfid/YOUR_KF_ID"

            api.sendReq(req)
        }
    }

    /**
     * Exceptions in the first two branches become a false result. The WeChat branch always replies
     * null.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "toHxKf") {
            val nickname = call.argument<String>("nickname")
            val unionid = call.argument<String>("unionid")

            try {
                loginAndStartChat(result, unionid, nickname)
            } catch (e: Exception) {
                result.success(false)
            }
        } else if (call.method == "register_for_hx_kf") {
            try {
                val unionid = call.argument<String>("uninonid")
                val nickname = call.argument<String>("nickname")

                // A missing or empty id skips registration but still replies true. When an id is
                // present, true only means that registration was started.
                if (!unionid.isNullOrEmpty())
                    registerUser(unionid, nickname ?: unionid)
                result.success(true)
            } catch (e: Exception) {
                result.success(false)
            }
        } else if (call.method == "toWechatKf") {
            openWechatCustomerService()
            result.success(null)
        }
    }

    fun getAppKey(): String { return appKey }
    fun getTenantId(): String { return tenantId }
    fun getServiceImNumber(): String { return serviceIMNumber }
    fun getWxAppId(): String { return wxAppId }

    companion object {
        /**
         * Creates one handler for the given activity and attaches it to a channel whose name
         * embeds App.channelPrefix().
         */
        fun registerWith(flutterEngine: FlutterEngine, context: Activity) {
            val handler = KefuChatHandler(context)

            // 创建 MethodChannel 并注册回调
            val methodChannel = MethodChannel(
                flutterEngine.dartExecutor,
                "plugins.${App.channelPrefix()}/kfPlugin"
            )
            methodChannel.setMethodCallHandler(handler)
        }
    }

    /**
     * After a successful registration, logs in with the same name and password. A registration
     * error is only logged and no login is attempted, which leaves login to loginAndStartChat.
     */
    private class RegisterCallback(private val userName: String, private val password: String) : com.hyphenate.helpdesk.callback.Callback {
        override fun onSuccess() {
            try {
                ChatClient.getInstance().login(userName, password, LoginCallback())
            } catch (e: Exception) { }
        }

        override fun onError(code: Int, error: String?) {
            Log.e("===CHAT ApiLog", "register onError, code:" + code + ",error:" + error)
        }

        override fun onProgress(progress: Int, status: String?) {
        }

        /**
         * Ignores every outcome, so the result of this login is never reported.
         */
        private class LoginCallback : com.hyphenate.helpdesk.callback.Callback {
            override fun onSuccess() {
            }

            override fun onError(code: Int, error: String?) {
            }

            override fun onProgress(progress: Int, status: String?) {
            }
        }
    }
}
