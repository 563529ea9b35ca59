/*
 * Deletes one cloud backup and removes it from the shown list only when deletion succeeds; a
 * failure leaves the list unchanged.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.CloudBackup

internal suspend fun deleteBackup(remote: CloudBackup.Remote, backups: MutableState<List<CloudBackup.Remote>>) {
    fun setBackups(v: List<CloudBackup.Remote>) { backups.value = v }
    runCatching { CloudBackup.delete(remote) }.onSuccess {
        // List minus removes only the first entry equal to remote.
        setBackups(backups.value - remote)
        App.toast("Backup deleted")
    }.onFailure { App.toast("Couldn't delete: ${it.message}") }
}
