/*
 * Builds two settings sections: torrent playback and an ordered language picker. TorrentSettings
 * copies the enabled flag and upload limit from Torrents into Compose state when it first
 * composes. Every user change then updates both that state, so the screen redraws, and Torrents
 * itself. Turning torrents on only takes effect after a confirmation dialog. LanguageChips parses
 * a comma-separated code list, draws it as chips, and reports each edit through onChange as a new
 * comma-separated string.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.Engine
import io.github.zenvevio.cloudstream.Torrents

@Composable
private fun TorrentSettings() {
    Heading("Torrents")
    // remember keeps this value across recompositions, so later changes to Torrents.enabled made
    // elsewhere are not picked up here.
    var enabled by remember { mutableStateOf(Torrents.enabled) }
    // Only switching on sets this, which routes enabling through the dialog below.
    var confirm by remember { mutableStateOf(false) }
    SwitchRow(
        "Torrent streaming",
        "Plays torrent sources (Torrentio and other add-ons, magnet links) while they " +
            "download. Off by default.",
        enabled,
    ) { on ->
        // Turning it on asks for confirmation first; turning it off applies at once.
        if (on) confirm = true else { enabled = false; Torrents.enabled = false }
    }
    // The upload limit choice is shown only while torrent streaming is on.
    if (enabled) {
        var upload by remember { mutableStateOf(Torrents.uploadLimitKb) }
        Text(
            "Upload limit while watching",
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
        )
        // Values are KB/s and 0 means no limit, so 100 shows "100 KB/s". The MB/s branch uses
        // integer division, so 1500 would show "1 MB/s".
        ChoiceChips(
            options = listOf(50, 100, 500, 0),
            label = { v ->
                if (v == 0) "No limit" else if (v >= 1000) "${v / 1000} MB/s" else "$v KB/s"
            },
            selected = { it == upload },
        ) { v ->
            upload = v
            // Writes straight to Torrents, so the choice applies without any save step.
            Torrents.uploadLimitKb = v
        }
    }
    Hint(
        "Faster and private: set Torrentio up with a debrid service (Real-Debrid, " +
            "AllDebrid, Premiumize, TorBox…) at torrentio.strem.fun/configure and install " +
            "that link instead. Its streams are then ordinary links, no torrenting on this device.",
    )
    // Dismissing only clears confirm, leaving enabled false. Confirming sets both the local state
    // and Torrents.
    if (confirm) {
        SimpleDialog(
            title = "Turn on torrent streaming?",
            onDismiss = { confirm = false },
            confirmText = "I understand, turn it on",
            onConfirm = { enabled = true; Torrents.enabled = true; confirm = false },
        ) {
            Text(
                "CloudStream only plays torrents and does not download. But a public torrent " +
                    "swarm is shared with other devices that see your IP address.\n\n" +
                    "You should know: seeding is technically automatic after a stream, so " +
                    "on-device add-ons can re-upload while you watch. Throttle it to a " +
                    "trickle (bottom of Settings → Downloads) to avoid hogging the UI.\n\n" +
                    "Safer: use debrid access instead (see below), so no torrenting " +
                    "happens on this device at all.",
            )
        }
    }
}

/** Ordered multi-select chips: the order is the preference. */
@Composable
private fun LanguageChips(codes: String, onChange: (String) -> Unit) {
    // Splits, trims, lowercases and drops blanks, so " EN, fr,," becomes [en, fr]. Duplicates are
    // kept.
    val selected = codes.split(',').map { it.trim().lowercase() }.filter { it.isNotBlank() }
    // Offer a broad set of codes: the chosen ones first (so they're visible),
    // then every other language not yet chosen.
    val common = listOf(
        "en", "hi", "ur", "ar", "es", "fr", "de", "it", "pt", "tr",
        "ru", "hr", "sr", "bs", "mk", "sl", "sq", "pl", "cs", "sk",
        "hu", "ro", "bg", "el", "nl", "sv", "no", "da", "fi", "uk",
        "fa", "he", "ta", "te", "ml", "bn", "pa", "ja", "ko", "zh",
        "id", "ms", "vi", "th",
    )
    // Chosen codes come first in preference order. A chosen code that is not in common gets no
    // chip, although it stays in selected.
    val options = selected.filter { it in common } + common.filter { it !in selected }
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding = PaddingValues(vertical = 6.dp),
    ) {
        items(options.size) { index ->
            val code = options[index]
            val on = code in selected ||
                Engine.languageName(code).lowercase() in selected
            // rank is the first position in selected, so the top choice gets the prefix "1. ".
            val rank = selected.indexOf(code)
            val prefix = if (rank < 0) "" else "${rank + 1}. "
            Chip(
                label = prefix + Engine.languageName(code),
                selected = on,
            ) {
                // Deselecting removes every copy of the code, and selecting appends it as the
                // lowest preference. For example, "en,fr" plus a tap on de gives "en,fr,de".
                val next = if (on) selected.filterNot { it == code } else selected + code
                onChange(next.joinToString(","))
            }
        }
    }
}
