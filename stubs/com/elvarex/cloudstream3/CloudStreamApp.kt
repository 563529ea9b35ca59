// Stand-in for the provider API's application helpers (com.elvarex.cloudstream3.CloudStreamApp): the app's context and its key store.
package com.elvarex.cloudstream3

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.elvarex.cloudstream3.utils.DataStore
import com.elvarex.cloudstream3.utils.DataStore.getKey
import io.github.zenvevio.cloudstream.App

class CloudStreamApp {
    companion object {
        /** The app's context once App.init has run, else null. */
        val context: Context? get() = runCatching { App.context }.getOrNull()

        inline fun <reified T> getKey(key: String): T? = context?.getKey<T>(key)

        fun <T> setKey(key: String, value: T) {
            val prefs = DataStore.getSharedPrefs(context ?: return)
            prefs.edit().putString(key, mapper.writeValueAsString(value)).apply()
        }

        fun removeKey(key: String) {
            DataStore.getSharedPrefs(context ?: return).edit().remove(key).apply()
        }

        fun openBrowser(url: String, activity: Activity? = null) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (activity != null) activity.startActivity(intent)
            else context?.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
