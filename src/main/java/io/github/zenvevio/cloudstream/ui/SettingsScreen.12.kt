package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.DnsProvider
import io.github.zenvevio.cloudstream.Network
import io.github.zenvevio.cloudstream.Settings
import io.github.zenvevio.cloudstream.Unblock
import kotlinx.coroutines.launch

/**
 * Shows the metadata list editor, the TMDB and adult switches, and a title test, each saving
 * straight into Settings as it changes.
 */
@Composable
private fun MetadataSection() {
    Heading("Metadata lists")

    // Text form of the saved links, one per line; it is read from Settings only once, so addLink,
    // move and direct edits must each rewrite it themselves.
    val linksText = remember { mutableStateOf(Settings.mdblistLinks.joinToString("\n")) }
    val input = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }

    fun addLink() {
        // Collects every mdblist.com/lists run in the pasted text, so one paste can add several
        // links; a match stops at whitespace and loses trailing slashes, e.g. "see
        // mdblist.com/lists/a/b/ now" gives "mdblist.com/lists/a/b".
        val found = Regex("""(?:https?://)?(?:www\.)?mdblist\.com/lists/[^\s]+""")
            .findAll(input.value)
            .map { it.value.trim().trimEnd('/') }
            .toList()
        // With no match the typed text stays in place so it can be corrected, and the error line
        // explains the expected shape.
        if (found.isEmpty()) {
            error.value = "That isn't a list link: it looks like https://mdblist.com/lists/user/list-name"
            return
        }
        // Trimmed, non-blank saved links, so the duplicate test compares cleaned values and stray
        // blank lines are dropped on save.
        val existing = Settings.mdblistLinks.map { it.trim() }.filter { it.isNotEmpty() }
        val added = found.map { if (it.startsWith("http")) it else "https://$it" }
            .filter { it !in existing }
        val updated = existing + added
        Settings.mdblistLinks = updated
        linksText.value = updated.joinToString("\n")
        input.value = ""
        error.value = null
    }

    TextField(value = input.value, onValueChange = { input.value = it }, singleLine = true,
        modifier = Modifier.fillMaxWidth(), textStyle = MaterialTheme.typography.labelSmall,
        placeholder = { Text("Paste an MDBList link, e.g. https://mdblist.com/lists/user/list") },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { addLink() }),
        colors = inputFieldColors())
    Spacer(Modifier.height(6.dp))
    PillButton("Add list", Icons.Filled.Add, null, true, true) { addLink() }
    error.value?.let {
        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
    }
    Hint("Saved lists are part of every backup. MDBList lists feed synopses, ratings, genres, country and release dates for items TMDB doesn't cover, and stay available offline.")
    // Moves the saved link at index `from` to index `to`; out-of-range moves are ignored.
    fun move(from: Int, to: Int) {
        // Works on the cleaned Settings list, whose indices match the arrow rows built from the
        // same trimmed non-empty lines; e.g. [a, b, c] with move(2, 1) removes c and reinserts it
        // at 1, giving [a, c, b].
        val list = Settings.mdblistLinks.map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
        // The up arrow on the first row asks for -1 and the down arrow on the last asks for size,
        // so both fall outside indices and do nothing.
        if (from in list.indices && to in list.indices) {
            list.add(to, list.removeAt(from))
            Settings.mdblistLinks = list
            linksText.value = list.joinToString("\n")
        }
    }
    // Every keystroke saves the trimmed non-empty lines, while the field itself keeps the raw
    // text, blank lines included.
    TextField(
        value = linksText.value,
        onValueChange = { text ->
            linksText.value = text
            Settings.mdblistLinks = text.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
        },
        modifier = Modifier.fillMaxWidth(),
        minLines = 2,
        leadingIcon = {
            Column(verticalArrangement = Arrangement.Center) {
                // One up and down pair per non-empty line; index i is the same position move uses
                // in the cleaned list.
                linksText.value.split("\n").map { it.trim() }.filter { it.isNotEmpty() }.forEachIndexed { i, _ ->
                    Icon(Icons.Filled.KeyboardArrowUp, null, Modifier.size(20.dp).clickable { move(i, i - 1) })
                    Icon(Icons.Filled.KeyboardArrowDown, null, Modifier.size(20.dp).clickable { move(i, i + 1) })
                }
            }
        },
        textStyle = MaterialTheme.typography.labelSmall,
        colors = inputFieldColors(),
    )

    val colors = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    val checkResults = remember { mutableStateOf<List<String>>(emptyList()) }
    // The placeholder line shows at once; the launched check replaces it by writing into
    // checkResults, and the scope is cancelled if this section leaves the composition.
    fun startCheck() {
        checkResults.value = listOf("Checking\u2026")
        scope.launch { checkMetadataLinks(checkResults) }
    }
    Spacer(Modifier.height(8.dp))
    PillButton("Check links", null, null, true, true) { startCheck() }
    Hint("Shows which of the saved links responds.")
    checkResults.value.forEach { line -> Text(line, color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }

    Spacer(Modifier.height(10.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Both the switch and a tap on its label update the state and Settings together, so
        // neither can drift from the other.
        val useTmdb = remember { mutableStateOf(Settings.useTmdb) }
        Switch(useTmdb.value, { Settings.useTmdb = it; useTmdb.value = it })
        Spacer(Modifier.width(6.dp))
        Text("Also use the open TMDB database", modifier = Modifier.clickable { useTmdb.value = !useTmdb.value; Settings.useTmdb = useTmdb.value })
    }
    Hint("Use this if you don't use MDBList. Data comes from themoviedb.org — thanks to its team for the open API.")
    Row(verticalAlignment = Alignment.CenterVertically) {
        val adult = remember { mutableStateOf(Settings.includeAdult) }
        Switch(adult.value, { Settings.includeAdult = it; adult.value = it })
        Spacer(Modifier.width(6.dp))
        Text("Show adult content", modifier = Modifier.clickable { adult.value = !adult.value; Settings.includeAdult = adult.value })
    }
    Hint("Turn on to allow 18+ titles in lists and search. Do not use this in households with children. Off by default.")

    Spacer(Modifier.height(16.dp))
    Heading("Check a title")
    val lookup = remember { mutableStateOf("") }
    OutlinedTextField(lookup.value, { lookup.value = it },
        leadingIcon = { Icon(Icons.Filled.Search, null) },
        label = { Text("Movie or show name") },
        placeholder = { Text("e.g. The Rookie or 127 Hours") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    val lookupScope = rememberCoroutineScope()
    val testStatus = remember { mutableStateOf("") }
    Spacer(Modifier.height(6.dp))
    // The status text and the query are passed as state objects, so the test writes its result
    // where the line below reads it.
    PillButton("Test", null, null, true, true) {
        testStatus.value = "Testing\u2026"
        lookupScope.launch { testMetadataTitle(lookup, testStatus) }
    }
    Hint("Type a movie or show name and see which item from your lists (or open TMDB) comes back, with its rating and year.")
    // Hidden while empty, that is before the first test is run.
    if (testStatus.value.isNotEmpty()) Text(testStatus.value, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
}
