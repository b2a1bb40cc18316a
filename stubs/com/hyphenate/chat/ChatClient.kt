// Stand-in for the helpdesk chat SDK's client together with its server (a chat and sign-in service, not served).
// The server part keeps the accounts in memory: register fails for a taken name, login checks the password, and
// deliverText plays the server sending a text message to the logged-in visitor.
package com.hyphenate.chat

import android.content.Context
import com.hyphenate.helpdesk.callback.Callback

class ChatClient {
    class Options {
        var appkey: String? = null
        var tenantId: String? = null
    }

    private val accounts = HashMap<String, String>()
    private val chatManager = ChatManager()
    private var user: String? = null

    val isLoggedInBefore: Boolean
        get() = user != null

    fun init(context: Context, options: Options): Boolean = true

    fun chatManager(): ChatManager = chatManager

    fun register(username: String, password: String, callback: Callback) {
        if (accounts.containsKey(username)) {
            callback.onError(ERROR_USER_EXISTS, "user already exists: $username")
        } else {
            accounts[username] = password
            callback.onSuccess()
        }
    }

    fun login(username: String, password: String, callback: Callback) {
        when (accounts[username]) {
            null -> callback.onError(ERROR_USER_NOT_FOUND, "user not found: $username")
            password -> {
                user = username
                callback.onSuccess()
            }
            else -> callback.onError(ERROR_WRONG_PASSWORD, "wrong password")
        }
    }

    /** The server's part: delivers a text message to the logged-in visitor's listeners. */
    fun deliverText(text: String) {
        if (user != null) chatManager.deliver(listOf(Message(EMTextMessageBody(text))))
    }

    companion object {
        const val ERROR_USER_EXISTS = 1
        const val ERROR_USER_NOT_FOUND = 2
        const val ERROR_WRONG_PASSWORD = 3

        /** The process's client: a new one stands for a new process. */
        var current = ChatClient()

        @JvmStatic
        fun getInstance(): ChatClient = current
    }
}
