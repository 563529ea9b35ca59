/*
 * Builds the Live TV settings panel: the list of configured sources, forms for adding new ones, a
 * country picker for importing iptv-org channels, and switches for Live TV playback options.
 * Source data lives in LiveTv, and this composable only reads it through LiveTv.sources() and
 * changes it through LiveTv calls. A local version counter, bumped by LiveTv change callbacks and
 * after each successful add, is the key that forces the source list to be read again. All three
 * add paths (address, file, country) share one adding flag that shows a spinner, and each sets
 * ToastPalette.modal around its suspend call. The option switches each keep a local state copy
 * that writes through to the matching LiveTv property.
 */
package io.github.zenvevio.cloudstream.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.LiveTv
import java.util.Locale
import kotlinx.coroutines.launch

/** The Live TV settings: sources (M3U / XMLTV, Xtream, Stremio). */
@Composable
private fun LiveTvSection() {
    // The scope is tied to this composable, so add jobs launched from button callbacks are
    // cancelled if the panel leaves composition.
    val scope = rememberCoroutineScope()
    // Re-read the sources whenever LiveTv reports a change.
    var version by remember { mutableIntStateOf(0) }
    // Keyed on Unit, so the listener is registered once per composition lifetime, and the function
    // returned by onChange is called on dispose to unregister it.
    DisposableEffect(Unit) {
        val off = LiveTv.onChange { version++ }
        onDispose { off() }
    }
    // The list is cached until version changes; without the key it would be read only once and
    // never show added, removed or toggled sources.
    val sources = remember(version) { LiveTv.sources() }

    // An empty list shows only this hint; the "Add a source" form below is still drawn.
    if (sources.isEmpty()) {
        Hint("No sources yet. Add an M3U playlist (with an optional XMLTV guide), an Xtream Codes " +
            "login, or a Stremio add-on with TV channels.")
    }
    // The Switch and Delete icon act by source.id, so each row's actions target that source even
    // if names repeat.
    for (source in sources) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .background(Palette.surface, RoundedCornerShape(10.dp))
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(source.name, style = MaterialTheme.typography.titleMedium)
                Text("${source.kind.label} · ${source.url}", maxLines = 1, style = MaterialTheme.typography.bodySmall)
            }
            Switch(
                checked = source.enabled,
                onCheckedChange = { LiveTv.setEnabled(source.id, it) },
                colors = SwitchDefaults.colors(checkedTrackColor = Palette.accent),
            )
            IconAction(Icons.Filled.Delete, "Remove") {
                // Removal runs only from the confirm callback, and the version bump then comes
                // from LiveTv's change notification rather than from this code.
                Confirm.ask("Remove ${source.name}?", "Its channels leave Live TV. You can add it again with its link.", "Remove") {
                    LiveTv.remove(source.id)
                }
            }
        }
    }

    Heading("Add a source")
    // Form fields survive recomposition but are not saved; switching kind keeps what was already
    // typed in the shared url and name fields.
    var kind by remember { mutableStateOf(LiveTv.Kind.M3U) }
    var name by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var epg by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var adding by remember { mutableStateOf(false) }
    val context = LocalContext.current

    /** Add the source once its URL is known. */
    val addSource: () -> Unit = {
        scope.launch {
            // The spinner and the modal flag are set before the suspend call and cleared after it
            // returns, in that order, so they cover the whole network step.
            adding = true
            ToastPalette.modal = true
            val result: LiveTv.AddResult = when (kind) {
                // A blank or whitespace-only name, such as "  ", becomes null, so the add call
                // gets no name at all rather than an empty one.
                LiveTv.Kind.M3U -> LiveTv.addM3u(url, name.ifBlank { null })
                LiveTv.Kind.XTREAM ->
                    LiveTv.addXtream(url, username, password, name.ifBlank { null })
                // The Stremio call returns a Kotlin Result, which is folded into the same
                // AddResult shape: success carries its value as the message, and failure uses the
                // exception message or a fixed fallback.
                LiveTv.Kind.STREMIO ->
                    LiveTv.addStremioAddon(url).fold(
                        { LiveTv.AddResult(true, it) },
                        { LiveTv.AddResult(false, it.message ?: "Couldn't add that add-on") },
                    )
            }
            ToastPalette.modal = false
            adding = false
            // On success the inputs are cleared and version is bumped so the new source shows at
            // once; on failure the fields are kept for correction and the longer toast is used.
            if (result.ok) {
                AppToast.show(result.message)
                url = ""; name = ""; epg = ""; username = ""; password = ""
                version++
            } else AppToast.showLong(result.message)
        }
    }

    // Pick a playlist file saved on the device (no address needed).
    val pickFile = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        if (uri != null) {
            // A null uri means the picker was cancelled, and nothing is launched.
            scope.launch {
                adding = true
                ToastPalette.modal = true
                val result = LiveTv.addM3uFromFile(context, uri, name.ifBlank { null })
                ToastPalette.modal = false
                adding = false
                if (result.ok) {
                    AppToast.show(result.message)
                    // Only name and epg are cleared here, because the file path never went through
                    // the url field.
                    epg = ""; name = ""
                    version++
                } else AppToast.showLong(result.message)
            }
        }
    }

    // Chips are built from every Kind entry, so a new Kind shows up here automatically but also
    // has to be handled by the exhaustive when blocks in this function.
    ChoiceChips(LiveTv.Kind.entries, { it.label }, { it == kind }, { kind = it })

    val fieldModifier = Modifier
        .remoteStop()
        .fillMaxWidth()
        .padding(top = 8.dp)
    OutlinedTextField(
        value = url, onValueChange = { url = it }, singleLine = true, modifier = fieldModifier,
        label = {
            Text(when (kind) {
                LiveTv.Kind.M3U -> "Playlist address (.m3u)"
                LiveTv.Kind.XTREAM -> "Server address"
                LiveTv.Kind.STREMIO -> "Add-on manifest address"
            })
        },
    )
    // The name field is hidden for Stremio because that add path takes only the manifest address.
    if (kind != LiveTv.Kind.STREMIO) {
        OutlinedTextField(
            value = name, onValueChange = { name = it }, singleLine = true, modifier = fieldModifier,
            label = { Text("Name") },
        )
    }
    if (kind == LiveTv.Kind.M3U) {
        OutlinedTextField(
            value = epg, onValueChange = { epg = it }, singleLine = true, modifier = fieldModifier,
            label = { Text("Https address to the guide (optional)") },
        )
    }
    if (kind == LiveTv.Kind.XTREAM) {
        OutlinedTextField(
            value = username, onValueChange = { username = it }, singleLine = true, modifier = fieldModifier,
            label = { Text("Username") },
        )
        // PasswordVisualTransformation masks only what is shown; the stored password value is the
        // plain text.
        OutlinedTextField(
            value = password, onValueChange = { password = it }, singleLine = true, modifier = fieldModifier,
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
        )
    }

    Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        PillButton("Add", Icons.Filled.Add, onClick = addSource)
        if (kind == LiveTv.Kind.M3U) {
            PillButton(
                "Choose a file", Icons.Filled.FolderOpen,
                Modifier.padding(start = 10.dp),
            ) {
                pickFile.launch(
                    arrayOf(
                        "audio/x-mpegurl", "application/vnd.apple.mpegurl",
                        "application/x-mpegurl", "audio/mpegurl", "text/plain", "*/*",
                    )
                )
            }
        }
        // The spinner follows the shared adding flag, so it also shows while a file or country
        // import is running.
        if (adding) Spinner(Modifier.padding(start = 12.dp).size(28.dp))
    }
    if (kind == LiveTv.Kind.M3U) {
        Hint("Or choose a playlist file (.m3u, .m3u8) saved on this device.")
    }

    // Opens the screen for adding a source from a phone by QR code.
    PillButton(
        "Add from phone (scan a QR code)", Icons.Filled.PhoneAndroid,
        Modifier.padding(top = 10.dp),
    ) { Nav.open(Screen.AddFromPhone) }

    // The check runs on every recomposition while the typed url matches, so the hint appears and
    // disappears as the user types.
    if (kind == LiveTv.Kind.M3U && LiveTv.isIptvOrgIndex(url)) {
        Hint("That's iptv-org's whole list: 10,000+ channels from every country, and many play only " +
            "in their own country or have stopped. Live TV opens on your country's channels from it, " +
            "or add just one country below (smaller and quicker).")
    }

    // Add the channels of one country from iptv-org.
    Heading("Free channels by country")
    // The default is read from LiveTv.homeCountry once; changing "Your country" below does not
    // reset this selection.
    var addCountry by remember { mutableStateOf(LiveTv.homeCountry) }
    var countryOpen by remember { mutableStateOf(false) }
    // ISO codes are paired with their display names and sorted by name, and the list is computed
    // once and reused by both country menus.
    val countries = remember {
        Locale.getISOCountries()
            .map { it to LiveTv.countryName(it) }
            .sortedWith { a, b -> compareValues(a.second, b.second) }
    }
    Hint("From iptv-org, the open list of publicly available channels. Region-locked channels from " +
        "your own country play; dead links can be hidden with Check channels on the Live TV page.")
    Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Box {
            PillButton(
                "${LiveTv.countryName(addCountry)} ▾", onClick = { countryOpen = true },
            )
            // The home country is listed first with a "your country" label and appears again at
            // its sorted place in the full list.
            DropdownMenu(
                expanded = countryOpen, onDismissRequest = { countryOpen = false },
                modifier = Modifier.heightIn(max = 420.dp),
            ) {
                (listOf(LiveTv.homeCountry to "${LiveTv.countryName(LiveTv.homeCountry)} · your country") + countries)
                    .forEach { (code, label) ->
                        DropdownMenuItem(
                            text = { Text(label) },
                            onClick = { addCountry = code; countryOpen = false },
                        )
                    }
            }
        }
        PillButton("Add its channels", Icons.Filled.Add, Modifier.padding(start = 10.dp)) {
            scope.launch {
                adding = true
                ToastPalette.modal = true
                // Unlike the other add paths, this one wraps the import in runCatching, so a
                // thrown exception becomes a failed AddResult and the spinner and modal flag are
                // still reset.
                val result = runCatching {
                    LiveTv.importCountryChannels(addCountry)
                }.getOrElse {
                    LiveTv.AddResult(false, it.message ?: "Couldn't import that country's channels")
                }
                ToastPalette.modal = false
                adding = false
                if (result.ok) {
                    AppToast.show(result.message)
                    // Fields are not cleared on success because this path uses only the selected
                    // country.
                    version++
                } else AppToast.showLong(result.message)
            }
        }
    }

    Heading("Options")
    var homeCountry by remember { mutableStateOf(LiveTv.homeCountry) }
    var countryMenu by remember { mutableStateOf(false) }
    // Each option switch keeps a local copy of its setting and updates it with the LiveTv property
    // in the same callback, so the switch redraws at once.
    var autoCheck by remember { mutableStateOf(LiveTv.autoCheck) }
    SwitchRow(
        "Check channels automatically",
        "When Live TV opens, the channels showing are tested in the background (each once a day), " +
            "and ones with broken links are hidden. A channel whose stream works but won't play is " +
            "reported as a problem in the app instead.",
        autoCheck, { autoCheck = it; LiveTv.autoCheck = it },
    )
    var hideNotWorking by remember { mutableStateOf(LiveTv.hideNotWorking) }
    SwitchRow(
        "Hide channels that don't work",
        "Broken links found by the check, or that failed to play.",
        hideNotWorking, { hideNotWorking = it; LiveTv.hideNotWorking = it },
    )
    // The description reads the local homeCountry, so it names the new country as soon as one is
    // picked below.
    var hideRegion by remember { mutableStateOf(LiveTv.hideRegionLocked) }
    SwitchRow(
        "Hide region-locked channels",
        "Channels marked as playing only in their own country are left out, except ones from " +
            "${LiveTv.countryName(homeCountry)}.",
        hideRegion, { hideRegion = it; LiveTv.hideRegionLocked = it },
    )
    Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Your country", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Box {
            PillButton("${LiveTv.countryName(homeCountry)} ▾", onClick = { countryMenu = true })
            DropdownMenu(
                expanded = countryMenu, onDismissRequest = { countryMenu = false },
                modifier = Modifier.heightIn(max = 420.dp),
            ) {
                // This menu has no separate "your country" entry, unlike the import menu above.
                countries.forEach { (code, label) ->
                    DropdownMenuItem(
                        text = { Text(label) },
                        onClick = {
                            homeCountry = code
                            LiveTv.homeCountry = code
                            countryMenu = false
                        },
                    )
                }
            }
        }
    }
    // Each setting is read from LiveTv once when first composed; a change made elsewhere does not
    // reach these switches until the panel is composed again.
    var refreshDaily by remember { mutableStateOf(LiveTv.refreshDaily) }
    SwitchRow(
        "Refresh channel lists daily",
        "Otherwise they're kept until you refresh them on the Live TV page.",
        refreshDaily, { refreshDaily = it; LiveTv.refreshDaily = it },
    )
    var allowKids by remember { mutableStateOf(LiveTv.allowKids) }
    SwitchRow(
        "Live TV in kids profiles",
        "Only channels in children's groups.",
        allowKids, { allowKids = it; LiveTv.allowKids = it },
    )
    var allowExpired by remember { mutableStateOf(LiveTv.allowExpired) }
    SwitchRow(
        "Play channels with an expired certificate",
        "Many public channels' servers let their security certificate run out. When one fails for " +
            "that reason it's tried again accepting it, if the certificate is otherwise genuine " +
            "(right address, trusted issuer). Only for Live TV streams.",
        allowExpired, { allowExpired = it; LiveTv.allowExpired = it },
    )
    // The description states that this fallback is off by default and is not used for Xtream
    // logins; this composable only sets the flag.
    var retryPlain by remember { mutableStateOf(LiveTv.retryPlain) }
    SwitchRow(
        "Retry without encryption",
        "Off by default. When a playlist channel's secure (https) address fails, for example " +
            "because its server's certificate has expired, try the same address over plain http. " +
            "Never used for Xtream logins. Over plain http someone on your network could in theory " +
            "change what you see.",
        retryPlain, { retryPlain = it; LiveTv.retryPlain = it },
    )
}
