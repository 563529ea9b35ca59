/*
 * Restores app data from either a cloud backup or a user-picked file, shows a toast for each
 * failure and sets CloudUi.restored after success. After a file restore, missing extensions are
 * installed before the final message.
 */
package io.github.zenvevio.cloudstream.ui

import android.content.Context
import android.net.Uri
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.Backup
import io.github.zenvevio.cloudstream.CloudBackup
import io.github.zenvevio.cloudstream.PluginManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restoreBackup(remote: CloudBackup.Remote) {
    fun setRestored(v: Boolean) { CloudUi.restored = v }
    runCatching { CloudBackup.restore(remote) }.onSuccess {
        setRestored(true)
    }.onFailure { App.toast("Couldn't restore: ${it.message}") }
}

internal suspend fun restoreBackup(context: Context, uri: Uri) {
    // The read and import run on the IO dispatcher, and any error, including the !! failing on a
    // null stream, becomes a failure result.
    val counts = withContext(Dispatchers.IO) {
        runCatching {
            val text = context.contentResolver.openInputStream(uri)!!
                .use { it.readBytes().decodeToString() }
            Backup.import(text)
        }
    }
    counts.onFailure { App.toast("Couldn't restore: ${it.message}") }
        .onSuccess { n ->
            App.toast("Restored. Downloading the extensions…")

            // A failed install counts as no extensions installed.
            val installed = withContext(Dispatchers.IO) {
                runCatching { PluginManager.installMissing(false) }.getOrDefault(emptyList())
            }

            // Three installed extensions give "Restored, with 3 extension(s)"; none gives
            // "Restored".
            App.toast(
                if (installed.isEmpty()) "Restored"
                else "Restored, with ${installed.size} extension(s)"
            )
            CloudUi.restored = true
        }
}
