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
