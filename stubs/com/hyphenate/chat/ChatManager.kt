// Stand-in for the helpdesk chat SDK's message manager: hands delivered messages to the listeners.
package com.hyphenate.chat

class ChatManager {
    interface MessageListener {
        fun onMessage(msgs: List<Message>)
        fun onCmdMessage(msgs: List<Message>)
        fun onMessageStatusUpdate()
        fun onMessageSent()
    }

    private val listeners = ArrayList<MessageListener>()

    fun addMessageListener(listener: MessageListener) {
        listeners.add(listener)
    }

    internal fun deliver(msgs: List<Message>) {
        listeners.forEach { it.onMessage(msgs) }
    }
}
