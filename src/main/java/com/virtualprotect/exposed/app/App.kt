package com.virtualprotect.exposed.app

import android.app.Application
import jb.g_2

class App : Application() {

    class Config(val pluginPrefix: String)

    override fun onCreate() {
        super.onCreate()
        instance = this
        g_2.h().startup(this)
    }

    companion object {
        val config = Config("com.virtualprotect.exposed")

        lateinit var instance: App
            private set

        fun channelPrefix(): String = config.pluginPrefix
    }
}
