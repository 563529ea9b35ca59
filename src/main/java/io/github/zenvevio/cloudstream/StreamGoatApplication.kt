package io.github.zenvevio.cloudstream

import android.app.Application

/** The process's Application (named in the manifest): starts the app's singletons. */
class StreamGoatApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        App.init(this)
        Memory.install()
        I18n.load()
    }
}
