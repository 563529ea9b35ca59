package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.CloudBackup

/** After sign-in: let the user choose when backups that are not theirs exist, otherwise back up now. */
internal suspend fun signInAndBackup() {
    // A failed listing counts as no backups, so sign-in goes straight to backing up.
    val existing = runCatching { CloudBackup.backups() }.getOrElse { emptyList() }
    if (existing.any { !it.mine }) {
        CloudUi.choosing = existing
    } else {
        // A failure here shows no toast.
        runCatching { CloudBackup.backupNow() }
            .onSuccess { App.toast("Backed up to Google Drive") }
    }
}
