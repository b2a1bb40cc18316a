// Stand-in for the helpdesk chat SDK's UI set-up: the stand-in chat screen needs none.
package com.hyphenate.helpdesk.easeui

import android.content.Context

class UIProvider private constructor() {
    fun init(context: Context) {
    }

    companion object {
        private val instance = UIProvider()

        @JvmStatic
        fun getInstance(): UIProvider = instance
    }
}
