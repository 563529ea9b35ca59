/*
 * Writes the exported backup text to a user-chosen document off the main thread, then toasts
 * success or the failure message.
 */
package io.github.zenvevio.cloudstream.ui

import android.content.Context
import android.net.Uri
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.Backup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveBackup(context: Context, uri: Uri) {
    withContext(Dispatchers.IO) {
        runCatching {
            // A null stream throws here, and runCatching routes that into the failure toast.
            context.contentResolver.openOutputStream(uri)!!
                .use { it.write(Backup.export().toByteArray()) }
        }
    }.onSuccess { App.toast("Backup saved") }
        .onFailure { App.toast("Couldn't save: ${it.message}") }
}
