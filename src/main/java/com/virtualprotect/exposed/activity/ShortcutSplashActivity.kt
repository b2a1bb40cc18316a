package com.virtualprotect.exposed.activity

import android.app.Activity
import android.os.Bundle
import app.virtual.plugin.VirtualAppPresenter

/** Opened by a clone's pinned shortcut: launches the clone it names, then closes. */
class ShortcutSplashActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pkg = intent.getStringExtra("pkg")
        if (pkg != null) {
            VirtualAppPresenter(this).launch(intent.getIntExtra("userId", 0), pkg, pkg)
        }
        finish()
    }
}
