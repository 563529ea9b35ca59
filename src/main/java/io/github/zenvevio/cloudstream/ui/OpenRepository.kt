/*
 * Opens the received item's repository screen; a null repoUrl opens nothing, and a null name shows
 * "Repository".
 */
package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.PhoneLink

internal class OpenRepository(
    private val item: PhoneLink.Received
) : () -> Unit {
    override fun invoke() {
        Nav.open(Screen.Repository(item.repoUrl ?: return, item.repoName ?: "Repository"))
    }
}
