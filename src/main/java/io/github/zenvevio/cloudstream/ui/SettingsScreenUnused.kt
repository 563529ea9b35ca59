// Decompiled MDBList panel helpers that nothing calls; kept out of the build (README).
package io.github.zenvevio.cloudstream.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_UP
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elvarex.cloudstream3.CloudStreamApp
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.DnsProvider
import io.github.zenvevio.cloudstream.Engine
import io.github.zenvevio.cloudstream.GlitchReport
import io.github.zenvevio.cloudstream.Hidden
import io.github.zenvevio.cloudstream.I18n
import io.github.zenvevio.cloudstream.Images
import io.github.zenvevio.cloudstream.LiveTv
import io.github.zenvevio.cloudstream.MdbList
import io.github.zenvevio.cloudstream.Memory
import io.github.zenvevio.cloudstream.Metadata
import io.github.zenvevio.cloudstream.MusicCharts
import io.github.zenvevio.cloudstream.Network
import io.github.zenvevio.cloudstream.Picture
import io.github.zenvevio.cloudstream.R
import io.github.zenvevio.cloudstream.Settings
import io.github.zenvevio.cloudstream.Torrents
import io.github.zenvevio.cloudstream.Trackers
import io.github.zenvevio.cloudstream.Unblock
import io.github.zenvevio.cloudstream.WeTrakr
import io.github.zenvevio.cloudstream.player.EngineKind
import io.github.zenvevio.cloudstream.player.PlayerSource
import io.github.zenvevio.cloudstream.player.Zoom
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/*
 * Renders a search panel for MdbList lists: a text field with Search and Popular buttons, an
 * optional error hint, then a spinner, an empty-list hint or a scrollable list of results. The
 * caller owns every state holder. Edits change only address, and the Search action copies that
 * text into committed. Each result row's chip calls toggleListOnHome, and whether a row counts as
 * pinned is read from homeLinks.
 */
@Composable
private fun mdbBrowseContent(
    onToggle: (MdbList.ListInfo) -> Unit,
    address: MutableState<String>,
    committed: MutableState<String>,
    error: MutableState<String?>,
    results: MutableState<List<MdbList.ListInfo>?>,
    homeLinks: MutableState<Set<String>>,
) {
    OutlinedTextField(
        value = address.value,
        onValueChange = { setQueryText(address, it) },
        singleLine = true,
        label = { Text("Search lists") },
        modifier = Modifier.remoteStop().fillMaxWidth(),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { setSubmittedQuery(committed, queryText(address)) }),
    )
    Row(
        modifier = Modifier.padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The button and the keyboard's Search action both submit the current text, so either path
        // commits the same query.
        PillButton("Search", icon = null, primary = false, enabled = true) {
            setSubmittedQuery(committed, queryText(address))
        }
        // Only offered while a search is active: clears it back to the default lists.
        if (committed.value.isNotEmpty()) PillButton("Popular", icon = null, primary = false, enabled = true) {
            // Resetting both the field and the submitted query keeps them in step, and an empty
            // committed query hides this button again.
            setQueryText(address, "")
            setSubmittedQuery(committed, "")
        }
    }

    // The error hint comes before the null check, so it still shows while the spinner is showing.
    errorMessage(error)?.let { Hint(it) }

    val list = results.value
    // A null result means nothing has arrived yet: the spinner shows and the early return skips
    // everything below.
    if (list == null) {
        Spinner(Modifier.fillMaxWidth().heightIn(min = 120.dp))
        return
    }
    // An empty list with an error falls to the else branch and draws an empty LazyColumn under the
    // error hint.
    if (list.isEmpty() && errorMessage(error) == null) {
        Hint("No lists found.")
    } else {
        // The 420dp height cap makes the results scroll inside this area.
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
            items(list.size) { index ->
                val item = list[index]
                // Pinned state is matched by link on each recomposition, so the chip's label and
                // toggle always follow homeLinks.
                val pinned = homeLinks.value.contains(item.link)
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(item.name, style = MaterialTheme.typography.titleSmall)
                        Text(
                            "by ${item.user} · ${item.items} titles · ${item.likes} likes",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Chip(
                        label = if (pinned) "✓ On Home" else "Add",
                        selected = pinned,
                        enabled = true,
                    ) { toggleListOnHome(onToggle, item, pinned, homeLinks) }
                }
            }
        }
    }
}

// Reports the tapped MDBList list and toggles it in the browser's selection.
private fun mdbBrowseToggle(
    onSelect: (String) -> Unit,
    info: MdbList.ListInfo,
    isSelected: Boolean,
    state: MutableState<Set<String>>,
) {
    // The link is reported to `onSelect` before the selection changes, so the callback runs even
    // if the state update later throws.
    onSelect(info.link)
    val sel = mdbBrowseSelected(state)
    // Which way the toggle goes depends on the caller's `isSelected` flag, not on whether `sel`
    // already holds the link. Kotlin `Set` minus and plus each build a new set, and re-adding or
    // removing has no effect: with `sel` = {a, b}, a tapped b with `isSelected` true gives {a},
    // and with it false leaves {a, b}.
    setMdbBrowse14(state, if (isSelected) sel - info.link else sel + info.link)
}
