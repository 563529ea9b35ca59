/*
 * Reloads theme state by suspending on ThemeState.load.
 */
package io.github.zenvevio.cloudstream

import io.github.zenvevio.cloudstream.ui.ThemeState

internal suspend fun reloadTheme() {
    ThemeState.load()
}
