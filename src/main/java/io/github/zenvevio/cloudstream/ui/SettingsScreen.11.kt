/*
 * Builds the settings section for MDBList lists and metadata sources. Each control takes its
 * starting value once from Settings or Metadata through remember, then writes every edit straight
 * back, so the stored value and the screen state change together. Saved MDBList links live in two
 * places: as a List in Settings.mdblistLinks and as the newline-joined string mdbLinks that draws
 * the rows, and every add, toggle, move and remove updates both. Network work runs in coroutine
 * scopes tied to this composable, with list loading moved to Dispatchers.IO.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.Mdblist
import io.github.zenvevio.cloudstream.Metadata
import io.github.zenvevio.cloudstream.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun MetadataSection() {
    Heading("MDBList")
    // The key is trimmed before it is both shown and stored, so spaces at either end never reach
    // Settings.
    var dbKey by remember { mutableStateOf(Settings.mdblistKey) }
    // The saved links, one per line.
    var mdbLinks by remember { mutableStateOf(Settings.mdblistLinks.joinToString("\n")) }
    var showMdbBrowse by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = dbKey,
        onValueChange = { dbKey = it.trim(); Settings.mdblistKey = it.trim() },
        modifier = Modifier.remoteStop().fillMaxWidth(),
        label = { Text("MDBList API key") },
        singleLine = true, visualTransformation = PasswordVisualTransformation(),
    )
    Hint("MDBList (mdblist.com) is a free site of movie and show lists (\"Trending this week\", \"Best horror\"…). Each list you add becomes a row on Home. Easiest: add your free key (mdblist.com → sign in → Preferences → API key), then Browse lists and tap the ones you want. The key also shows lists you make on the site. Kept on this device only.")
    PillButton("Browse lists", null, Modifier.padding(top = 4.dp), true, true) {
        showMdbBrowse = true
    }
    // The toggle reads the stored list, not mdbLinks, and drops blank entries before comparing, so
    // it matches on trimmed links.
    if (showMdbBrowse) MdbBrowse(
        onClose = { showMdbBrowse = false },
        // Picking a list toggles it: a saved link is removed, a new one appended.
        onPick = { url ->
            val cur = Settings.mdblistLinks.map { it.trim() }.filter { it.isNotEmpty() }
            val lists = if (url in cur) cur - url else cur + url
            Settings.mdblistLinks = lists
            mdbLinks = lists.joinToString("\n")
        },
    )
    var addText by remember { mutableStateOf("") }
    var addStatus by remember { mutableStateOf<String?>(null) }
    // Validates and appends the typed link. Duplicates are checked against the rows now shown, and
    // only a successful add clears the field and the status line.
    fun addLink() {
        val url = addText.trim()
        val shaped = Regex("^https?://mdblist\\.com/lists/.+").matches(url)
        val cur = mdbLinks.lines().map { it.trim() }.filter { it.isNotEmpty() }
        when {
            !shaped -> addStatus = "That doesn't look like an mdblist.com list link."
            url in cur ->
                addStatus = "That list is already on Home."
            else -> {
                val lists = cur + url
                Settings.mdblistLinks = lists
                mdbLinks = lists.joinToString("\n")
                addText = ""; addStatus = null
            }
        }
    }
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Any edit clears the status, so an old error disappears while the user types. The
        // keyboard's Done action runs the same addLink as the button.
        OutlinedTextField(
            value = addText,
            onValueChange = { addText = it; addStatus = null },
            modifier = Modifier.remoteStop().weight(1f),
            label = { Text("Add a list link") },
            placeholder = { Text("mdblist.com/lists/…") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { addLink() }),
        )
        PillButton("Add", Icons.Filled.Add, Modifier.padding(start = 10.dp), locked = true) {
            addLink()
        }
    }
    addStatus?.let { Hint(it) }
    // Moves a saved link from one position to another and stores the new order.
    fun move(from: Int, to: Int) {
        val cur = mdbLinks.lines().map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
        // Out-of-range indices return without writing anything.
        if (from !in cur.indices || to !in cur.indices) return
        // Removing first and then inserting handles both directions. For example, with [a, b, c],
        // move(2, 1) removes c to leave [a, b], then inserts it at 1 to give [a, c, b].
        cur.add(to, cur.removeAt(from))
        Settings.mdblistLinks = cur
        mdbLinks = cur.joinToString("\n")
    }
    // Rows are rebuilt from mdbLinks on every recomposition. Blank lines are skipped, so row
    // indices are positions among the non-empty links, the same ones move() uses.
    val listRows = mdbLinks.lines().map { it.trim() }.filter { it.isNotEmpty() }
    // For example, ".../lists/user/best-horror" is shown as "user best horror".
    listRows.forEachIndexed { idx, link ->
        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            // The list's name is taken from the link's path.
            Text(
                link.substringAfter("/lists/").replace('/', ' ').replace('-', ' '),
                Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The up arrow is left out on the first row and the down arrow on the last, so move
            // only ever gets adjacent, valid indices.
            if (idx > 0) IconAction(Icons.Filled.KeyboardArrowUp, "Move up") {
                move(idx, idx - 1) }
            if (idx < listRows.lastIndex) IconAction(Icons.Filled.KeyboardArrowDown, "Move down") {
                move(idx, idx + 1) }
            IconAction(Icons.Filled.Delete, "Remove") {
                // Removal waits for the dialog's confirm. It filters the stored list by this row's
                // link text, so every copy equal to it is removed.
                Confirm.ask("Remove this list?", "Its row leaves Home. You can add it again with its link.", "Remove") {
                    val nxt = Settings.mdblistLinks.map { it.trim() }.filter { it.isNotEmpty() && it != link }
                    Settings.mdblistLinks = nxt
                    mdbLinks = nxt.joinToString("\n")
                }
            }
        }
    }
    Hint("Pick MDBList in Home's extension picker to see your lists, a row each. Opening a title searches all your extensions for it.")
    val scope = rememberCoroutineScope()
    var check by remember { mutableStateOf<List<String>?>(null) }
    // "Checking…" shows at once and is replaced when the background loads finish.
    PillButton("Check lists", null, Modifier.padding(top = 8.dp), false, true) {
        check = listOf("Checking…")
        scope.launch {
            val lines = withContext(Dispatchers.IO) {
                // Each entry is loaded with argument 1, and a thrown error counts as zero items. A
                // load of 20 gives "Title: 20 items", and zero or a failure gives "Title: empty".
                Mdblist.entries().map { e ->
                    val n = runCatching { e.load(1) }.getOrElse { emptyList() }.size
                    "${e.title}: ${if (n > 0) "$n items" else "empty"}"
                }
            }
            // The fallback message appears only when entries() yields no entries at all, not when
            // entries exist but are empty.
            check = lines.ifEmpty { listOf("Nothing resolved. Check the key and link, and the link format.") }
        }
    }
    check?.forEach { Hint(it) }
    val tmdbScope = rememberCoroutineScope()
    var tmdbKey by remember { mutableStateOf(Metadata.tmdbKey) }
    var tmdbTest by remember { mutableStateOf<String?>(null) }
    Hint("Add your free TMDB key (themoviedb.org → Settings → API) for ratings on posters, wide backdrops and title logos, cast with photos, trailers and similar titles. IMDb ratings (Cinemeta) and AniList scores need no key.")
    OutlinedTextField(
        value = tmdbKey,
        onValueChange = { tmdbKey = it.trim(); Metadata.tmdbKey = it.trim() },
        modifier = Modifier.remoteStop().fillMaxWidth().padding(top = 8.dp),
        label = { Text("TMDB API key") },
        singleLine = true,
    )
    Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        PillButton("Test key", null, Modifier, false, true) {
            tmdbScope.launch {
                // Tests the trimmed key held in tmdbKey and shows the returned string next to the
                // button until the next test.
                tmdbTest = Metadata.test(tmdbKey)
            }
        }
        tmdbTest?.let { r ->
            Text(r, Modifier.padding(start = 12.dp),
                style = MaterialTheme.typography.bodySmall)
        }
    }
    Heading("Use")
    // Each switch below mirrors one Metadata flag, writing it on every toggle.
    var tmdbEnabled by remember { mutableStateOf(Metadata.tmdbEnabled) }
    SwitchRow("TMDB", null, checked = tmdbEnabled, onCheckedChange = {
        tmdbEnabled = it; Metadata.tmdbEnabled = it })
    var poster by remember { mutableStateOf(Metadata.posterRatings) }
    SwitchRow("Ratings on posters", null, checked = poster, onCheckedChange = {
        poster = it; Metadata.posterRatings = it })
    var art by remember { mutableStateOf(Metadata.artwork) }
    SwitchRow("Backdrops and title logos", null, checked = art, onCheckedChange = {
        art = it; Metadata.artwork = it })
    var extras by remember { mutableStateOf(Metadata.extras) }
    SwitchRow("Cast, trailers and similar titles", null, checked = extras, onCheckedChange = {
        extras = it; Metadata.extras = it })
    // Cinemeta is the IMDb rating source that needs no key.
    var cine by remember { mutableStateOf(Metadata.cinemeta) }
    SwitchRow("IMDb ratings (Cinemeta)", null, checked = cine, onCheckedChange = {
        cine = it; Metadata.cinemeta = it })
    var anilist by remember { mutableStateOf(Metadata.anilist) }
    SwitchRow("AniList scores for anime", null, checked = anilist, onCheckedChange = {
        anilist = it; Metadata.anilist = it })
    var lang by remember { mutableStateOf(Metadata.language) }
    // The language tag is trimmed and stored on every keystroke. Its format is not checked here.
    OutlinedTextField(
        value = lang,
        onValueChange = { lang = it.trim(); Metadata.language = it.trim() },
        modifier = Modifier.remoteStop().fillMaxWidth().padding(top = 8.dp),
        label = { Text("Language (BCP-47, e.g. en-US)") },
        singleLine = true,
    )
    Heading("Cache")
    // The stats pair holds an entry count and a byte size. It is read when the section first
    // composes and again after Clear, not on its own.
    var cache by remember { mutableStateOf(Metadata.cacheStats()) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Integer division rounds down, so 5000 bytes shows as 4 KB and anything under 1024 bytes
        // as 0 KB.
        Text("${cache.first} entries · ${cache.second / 1024} KB",
            Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        PillButton("Clear", Icons.Filled.Delete, Modifier, false, true) {
            // The stats are read again right after clearing so the line updates. Without this, the
            // old count would stay on screen.
            Metadata.clearCache(); cache = Metadata.cacheStats()
        }
    }
}
