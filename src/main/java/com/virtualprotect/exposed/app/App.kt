/*
 * Starts VirtualCore with the application and supplies the prefix that every channel name is built
 * from.
 */
package com.virtualprotect.exposed.app

import android.app.Application
import com.lody.virtual.client.core.VirtualCore

class App : Application() {

    class Config(val pluginPrefix: String)

    override fun onCreate() {
        super.onCreate()
        instance = this
        VirtualCore.get().startup(this)
    }

    companion object {
        val config = Config("com.virtualprotect.exposed")

        /**
         * Set in onCreate; reading it before then throws.
         */
        lateinit var instance: App
            private set

        fun channelPrefix(): String = config.pluginPrefix
    }
}
