// Stand-in for the helpdesk chat SDK's message: carries one body.
package com.hyphenate.chat

class Message(private val body: EMMessageBody?) {
    fun body(): EMMessageBody? = body
}
