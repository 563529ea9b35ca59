/*
 * Builds the settings screen as Compose content: SettingsScreen stacks a title, a short
 * explanation and the chip groups for sources, quality, search scope and music under section
 * headers. MusicChoices keeps local Compose state for the country, the chosen languages and
 * whether the menu is open. That state is seeded from Settings, and every pick is written straight
 * back to Settings, so the screen and the stored values stay in step. SectionTitle and Hint give
 * headers and grey notes one shared style.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.MusicCharts
import io.github.zenvevio.cloudstream.R
import io.github.zenvevio.cloudstream.Settings
import java.util.Locale

/** Every source and setting in the app on one screen. */
@Composable
fun SettingsScreen() {
    ScreenTitle(stringResource(R.string.settings))
    Text(
        stringResource(R.string.sources_explanation),
        modifier = Modifier.padding(bottom = 6.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    ProviderChoices()
    SectionTitle(stringResource(R.string.audio_quality))
    QualityChoices()
    SectionTitle(stringResource(R.string.search_in))
    SearchScopeChoices()
    SectionTitle(stringResource(R.string.tab_music))
    MusicChoices()
}

@Composable fun MusicChoices() {
    // Default the country from the device locale when none is saved yet.
    var country by remember { mutableStateOf(Settings.musicCountry.ifBlank { Locale.getDefault().country.lowercase() }) }
    // The order of this collection matters, because the chips below number each language by its
    // place in it.
    var languages by remember { mutableStateOf(Settings.musicLanguages) }
    var dropdownOpen by remember { mutableStateOf(false) }
    Text("Your country", modifier = Modifier.padding(bottom = 6.dp), style = MaterialTheme.typography.bodyMedium)
    Box(contentAlignment = Alignment.TopStart) {
        // Fall back to the upper-cased code when the locale has no name for it.
        val countryName = Locale("", country.uppercase()).getDisplayCountry(Locale.ENGLISH).ifBlank { country.uppercase() }
        Chip("🌍 $countryName ▾", selected = true, onClick = { dropdownOpen = true })
        DropdownMenu(
            expanded = dropdownOpen,
            onDismissRequest = { dropdownOpen = false },
            modifier = Modifier.heightIn(max = 420.dp).freshOkOnly(),
        ) {
            // The menu lists every ISO country, sorted by its code rather than its English name,
            // so entries do not appear in alphabetical order of the names shown.
            Locale.getISOCountries()
                .map { code -> code to Locale("", code).getDisplayCountry(Locale.ENGLISH) }
                .sortedBy { it.first }
                .forEach { (code, name) ->
                    DropdownMenuItem(
                        text = { Text(name) },
                        onClick = {
                            dropdownOpen = false
                            country = code.lowercase()
                            Settings.musicCountry = country
                        },
                    )
                }
        }
    }
    Text("Song languages (pick one or more)", modifier = Modifier.padding(top = 14.dp, bottom = 6.dp), style = MaterialTheme.typography.bodyMedium)
    ChoiceChips(
        options = MusicCharts.languages.keys.toList(),
        labelOf = { if (languages.indexOf(it) >= 0) "${languages.indexOf(it) + 1}. $it" else it },
        isSelected = { it in languages },
        onPick = {
            languages = if (it in languages) languages - it else languages + it
            Settings.musicLanguages = languages
        },
    )
    Hint("Music's Home shows the top songs in your country, in each language and worldwide, from free public charts (Apple Music, Deezer). They play from YouTube.")
}

/** A small all-caps section header - tells which group of settings the chips below belong to. */
@Composable private fun SectionTitle(text: String) {
    // The header is upper-cased here, so callers pass text in normal case.
    Text(
        text.uppercase(),
        modifier = Modifier.padding(top = 18.dp, bottom = 6.dp),
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.primary,
    )
}

/** Grey help text under a row. */
@Composable fun Hint(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 6.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
