// Stand-in for the helpdesk chat SDK's chat screen: an empty screen titled as the intent asks.
package com.hyphenate.helpdesk.easeui.ui

import android.app.Activity
import android.os.Bundle

class ChatActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("title")
    }
}
