// Stand-in for the provider API's current-activity holder (com.elvarex.cloudstream3.CommonActivity).
package com.elvarex.cloudstream3

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.widget.Toast

object CommonActivity {
    /** The activity on screen; plug-ins are loaded with it. */
    @Volatile
    var activity: Activity? = null

    /** Shown with [activity]'s context; dropped while no activity is up. */
    fun showToast(message: String) {
        val context = activity?.applicationContext ?: return
        Handler(Looper.getMainLooper()).post { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
    }
}
