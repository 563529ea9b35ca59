/*
 * Renders one settings page. The screen's section string becomes a Section constant, the section's
 * title goes into a back bar, and the matching section body is drawn below it in a scrollable,
 * padded column. Heading and Hint give section bodies a shared style for titles and explanatory
 * lines.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun SettingsPageScreen(screen: Screen.SettingsPage) {
    // Section.valueOf matches the string exactly against constant names and throws
    // IllegalArgumentException when none matches, so screen.section must hold a Section name such
    // as "GENERAL".
    val section = Section.valueOf(screen.section)
    TvCalmScroll {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            BackBar(section.title)
            // Only this inner column scrolls, so the back bar above it stays in place while a long
            // section body moves.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) { SectionContent(section) }
        }
    }
}

@Composable
private fun SectionContent(section: Section) {
    // Each Section constant maps to exactly one body, so a new constant needs its own branch here.
    when (section) {
        Section.GENERAL -> GeneralSection()
        Section.PROFILES -> ProfilesSection()
        Section.HIDDEN -> HiddenTitlesSection()
        Section.APPEARANCE -> AppearanceSection()
        Section.PROVIDERS -> ProvidersSection()
        // The extensions section has no body on this page.
        Section.EXTENSIONS -> {}
        Section.PLAYER -> PlayerSection()
        Section.LIVETV -> LiveTvSection()
        Section.MUSIC -> MusicSettings()
        Section.YOUTUBE -> YouTubeSettings()
        Section.WETRAKR -> WeTrakrSection()
        Section.TRACKING -> TrackingSection()
        Section.METADATA -> MetadataSection()
        Section.NETWORK -> NetworkSection()
        Section.LOGS -> AppLogsSection()
        Section.BACKUP -> BackupSection()
        Section.ABOUT -> AboutSection()
    }
}

/** Section heading in the accent colour. */
@Composable
fun Heading(text: String) {
    // The top padding is larger than the bottom so a heading sits apart from the settings before
    // it and close to the ones it introduces.
    Text(
        text = text,
        style = MaterialTheme.typography.titleSmall,
        color = Palette.accent,
        modifier = Modifier.padding(top = 20.dp, bottom = 8.dp),
    )
}

/** Small explanatory line under a setting. */
@Composable
fun Hint(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(vertical = 4.dp),
    )
}
