/*
 * Signs out of cloud backup and tells the user the Drive copy remains.
 */
package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.CloudBackup

internal suspend fun signOut() {
    CloudBackup.signOut()
    App.toast("Signed out. The backup stays in your Google Drive.")
}
