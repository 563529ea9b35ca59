package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.WeTrakrSync

/** Pulls from WeTrakr, then clears the syncing flag and reports the result. */
internal suspend fun syncWeTrakr(syncing: MutableState<Boolean>) {
    // The flag clears regardless; the toast reports whether the pull succeeded.
    val result = runCatching { WeTrakrSync.pull(true) }
    syncing.value = false
    App.toast(if (result.isSuccess) "WeTrakr synced" else "WeTrakr sync failed")
}
