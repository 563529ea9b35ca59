package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.CloudBackup

internal suspend fun restoreBackup(remote: CloudBackup.Remote) {
    fun setRestored(v: Boolean) { CloudUi.restored = v }
    // The restored flag is set only on success; failure leaves it unchanged.
    runCatching { CloudBackup.restore(remote) }.onSuccess {
        setRestored(true)
    }.onFailure { App.toast("Couldn't restore: ${it.message}") }
}
