// Stand-in for the helpdesk chat SDK's IntentBuilder: an intent for the SDK's chat screen carrying what was set.
package com.hyphenate.helpdesk.easeui.util

import android.content.Context
import android.content.Intent
import com.hyphenate.helpdesk.easeui.ui.ChatActivity
import com.hyphenate.helpdesk.model.VisitorInfo

class IntentBuilder(private val context: Context) {
    private val intent = Intent(context, ChatActivity::class.java)

    fun setServiceIMNumber(number: String) = apply { intent.putExtra("imNumber", number) }

    fun setTitleName(title: String) = apply { intent.putExtra("title", title) }

    fun setVisitorInfo(info: VisitorInfo) = apply {
        intent.putExtra("name", info.name).putExtra("nickname", info.nickName).putExtra("description", info.description)
    }

    fun build(): Intent = intent
}
