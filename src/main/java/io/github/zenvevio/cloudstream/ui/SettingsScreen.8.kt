/*
 * Builds the YouTube settings section, where each control keeps Compose state seeded from Settings
 * and writes every change both to that state, so the row redraws, and to Settings. Hiding the tab
 * while it is selected moves navigation to Home.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import io.github.zenvevio.cloudstream.Settings

// YouTube section: how YouTube is shown, and whether its tab is visible.
@Composable
fun YouTubeSettings() {
    var look by remember { mutableStateOf(Settings.youtubeLook) }
    Heading("Look")
    // Labels map "phone" to Phone and "tv" to TV; any other value, including "auto", shows as
    // Automatic.
    ChoiceChips(listOf("auto", "phone", "tv"), { when (it) { "phone" -> "Phone"; "tv" -> "TV"; else -> "Automatic" } }, { it == look }) {
        look = it; Settings.youtubeLook = it
    }
    Hint("Automatic: YouTube's phone site on phones and tablets (touch), its TV app on TVs (remote). Both without ads.")
    var show by remember { mutableStateOf(Settings.showYouTube) }
    SwitchRow("YouTube tab", "Off hides the tab.", show) {
        show = it; Settings.showYouTube = it
        // Leave the YouTube tab if it is being hidden while selected
        if (!it && Nav.tab == Tab.YOUTUBE) Nav.select(Tab.HOME)
    }
}
