// Stand-in for the helpdesk chat SDK's ContentFactory and the visitor's info it creates.
package com.hyphenate.helpdesk.model

object ContentFactory {
    @JvmStatic
    fun createVisitorInfo(content: Any?): VisitorInfo = VisitorInfo()
}

class VisitorInfo {
    var name: String? = null
    var nickName: String? = null
    var description: String? = null

    fun name(name: String?) = apply { this.name = name }

    fun nickName(nickName: String?) = apply { this.nickName = nickName }

    fun description(description: String?) = apply { this.description = description }
}
