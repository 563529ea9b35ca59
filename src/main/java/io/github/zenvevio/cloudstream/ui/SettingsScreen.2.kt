package io.github.zenvevio.cloudstream.ui

import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_UP
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp

/** One settings item/category. [text] is the card description shown in the phone list. */
private enum class Section(val title: String, val text: String, val icon: ImageVector) {
    /**
     * Entry order sets the card order in the list, and PROFILES is also the default selection.
     */
    PROFILES("Profiles", "Switch profile or manage profiles", userIcon),
    PLAYER("Player", "Skip times, autoplay & default quality", Icons.Filled.PlayArrow),
    SUBTITLES("Subtitles", "Size, color, background & opacity", Icons.Filled.ClosedCaption),
    PROVIDERS("Providers", "Data sources, images & translation", Icons.Filled.Dns),
    EXTENSIONS("Extensions", "Enable, disable, install or remove", Icons.Filled.Extension)
}
@Composable
private fun SectionContent(section: Section) {
    // This is called only from the wide detail panel, which is why each settings composable
    // receives `panel = true`.
    when (section) {
        Section.PROFILES -> ProfilesPanel()
        Section.PLAYER -> PlayerSettings(panel = true)
        Section.SUBTITLES -> SubtitleSettings(panel = true)
        Section.PROVIDERS -> ProvidersSettings(panel = true)
        Section.EXTENSIONS -> {} // opens a tab, not a panel
    }
}

/**
 * Settings content always passes through the TV check.
 */
@Composable
fun SettingsScreen() = TvCalmScroll { SettingsContent() }
