/*
 * Runs a cloud backup, catches any exception, and shows either a success toast or the failure's
 * message.
 */
package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.CloudBackup

internal suspend fun backupNow() {
    runCatching { CloudBackup.backupNow() }
        .onSuccess { App.toast("Backed up to Google Drive") }
        .onFailure { App.toast("Couldn't back up: ${it.message}") }
}
