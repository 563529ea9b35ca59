/*
 * Renders the settings screen and chooses how it scrolls focused items into view based on the
 * device type.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

/**
 * Settings content always passes through the TV check.
 */
@Composable
fun SettingsScreen() = TvCalmScroll { SettingsContent() }

/**
 * On TV, provides [minimalScroll] as the bring-into-view spec so focus changes scroll the
 * settings as little as possible. On other devices the content keeps the default behavior.
 */
@Composable
private fun TvCalmScroll(content: @Composable () -> Unit) {
    if (isTv()) {
        // The override reaches only scrollables composed inside content; everything outside keeps
        // the inherited spec.
        CompositionLocalProvider(LocalBringIntoViewSpec provides minimalScroll, content = content)
    } else {
        content()
    }
}
