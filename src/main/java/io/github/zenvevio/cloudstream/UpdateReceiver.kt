/*
 * Turns PackageInstaller status broadcasts into user feedback. Success does nothing, and a pending
 * user action launches the system confirmation intent carried in EXTRA_INTENT. Every other status
 * is mapped to a toast and a warning log. The branches run on the integer status code, and the
 * message text is consulted only for failures.
 */
package io.github.zenvevio.cloudstream

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log

/**
 * Receives the result of an install attempt: either Android's install prompt
 * ([PackageInstaller.STATUS_PENDING_USER_ACTION]) or a final status.
 */
class UpdateReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Action name available to other code for addressing this receiver's status broadcasts.
         */
        const val ACTION = "io.github.example.cloudstream.UPDATE_STATUS"
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing EXTRA_STATUS defaults to STATUS_FAILURE, so the intent falls into the else
        // branch and, with no message, toasts "The update didn't install: " with nothing after it.
        when (val code = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_SUCCESS -> {
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // From API 33 the typed getParcelableExtra overload is used, and older releases
                // fall back to the deprecated untyped call.
                val prompt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT)
                }
                // Started from a receiver, so the prompt needs its own task.
                if (prompt != null) try {
                    ctx.startActivity(prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: Throwable) {
                    // A launch that throws is reported by toast instead of crashing the receiver,
                    // while a null prompt is ignored silently.
                    App.toast("Android didn't show the install screen. Keep Stream Goat open and try the update again.")
                }
            }
            else -> {
                // orEmpty makes the lowercase checks below work when the system sends no message.
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
                // The one case worth explaining instead of surfacing raw system
                // text: an installed copy signed with a different key is never
                // overwritable.
                val reason = when {
                    // The branches are checked in order, so a message mentioning "signature" or
                    // "conflict" gets the signing explanation even if the code is, for example,
                    // STATUS_FAILURE_ABORTED.
                    code == PackageInstaller.STATUS_FAILURE_CONFLICT ||
                        msg.lowercase().contains("signature") ||
                        msg.lowercase().contains("conflict") ->
                        "This update is signed differently from the installed copy, so Android " +
                            "won't install it over it. Make a backup, uninstall, then install the " +
                            "new version (needed once)."
                    code == PackageInstaller.STATUS_FAILURE_ABORTED ->
                        "Update cancelled."
                    code == PackageInstaller.STATUS_FAILURE_BLOCKED ->
                        "Google Play Protect blocked the update. Turn off \"Scan apps with Play " +
                            "Protect\" (Play Store → profile → Play Protect → ⚙), install the " +
                            "update, then decide whether to turn it back on."
                    code == PackageInstaller.STATUS_FAILURE_STORAGE ->
                        "Not enough space for the update: free some storage and try again."
                    else -> "The update didn't install: $msg"
                }
                App.toast(reason)
                // The log keeps the raw code and system message even when the toast replaced them
                // with friendlier text.
                Log.w("StreamGoat", "update not installed: status $code $msg")
            }
        }
    }
}
