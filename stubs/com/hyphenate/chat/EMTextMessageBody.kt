// Stand-in for the helpdesk chat SDK's message bodies: a text body holds its text.
package com.hyphenate.chat

abstract class EMMessageBody

class EMTextMessageBody(val message: String) : EMMessageBody()
