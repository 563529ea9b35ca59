/*
 * Builds a full-screen avatar editor dialog in Compose, plus a round colour swatch it uses for
 * colour choices. The editor keeps its state in remembered values: the recipe, the background
 * colour, an undo stack, the open tab index and a custom-picker flag. Every chip, swatch and
 * thumbnail reads that state. Edits go through a local change function that records the previous
 * state before overwriting it, and Undo restores from that stack directly. The caller sees a
 * result only on Save, which encodes the recipe, attaches the background and then closes.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import io.github.zenvevio.cloudstream.AvatarMaker

/**
 * An in-app avatar editor: a live preview with a style picker, a row of feature tabs for
 * the current style plus Background, and the options for whichever tab is open, with
 * Surprise me / Undo and Save / Cancel.
 *
 * Every change is pushed onto a bounded undo stack of (recipe, background) pairs.
 */
@Composable
fun AvatarEditor(initial: String, onSave: (String) -> Unit, onClose: () -> Unit) {
    // remember has no keys, so initial is read only on first composition; a new initial passed
    // while the dialog stays open is ignored.
    var recipe by remember { mutableStateOf(AvatarMaker.resolve(initial)) }
    var bg by remember { mutableStateOf(Avatars.colourOf(initial)) }
    // Each entry is the state before an edit. Undo pops and restores it without pushing anything,
    // so there is no redo.
    val undo = remember { mutableStateListOf<Pair<AvatarMaker.Recipe, String?>>() }
    // Tab indices follow tabNames: 0 until the style's tab count are feature tabs, and the index
    // equal to that count is Background.
    var tab by remember { mutableStateOf(0) }
    // Toggled by the Custom chip; it stays set across tab switches and edits.
    var custom by remember { mutableStateOf(false) }

    // Defaults to the current values, so change(b = x) edits only the background and change(r)
    // edits only the recipe. The old pair is pushed even if the new values equal it, so Undo can
    // be a no-op step.
    fun change(r: AvatarMaker.Recipe = recipe, b: String? = bg) {
        undo.add(recipe to bg)
        // Caps history at 50 entries: the 51st push drops the oldest, so at most 50 undos are
        // possible.
        if (undo.size > 50) undo.removeAt(0)
        recipe = r; bg = b
    }

    // Tab labels for the current style, with Background always last.
    val tabNames = AvatarMaker.tabs(recipe.style).map { it.label } + "Background"

    Dialog(
        onDismissRequest = onClose,
        // Not limited to the platform's default dialog width.
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        DialogGlass()
        Column(
            modifier = Modifier
                .padding(16.dp)
                .widthIn(max = 1000.dp)
                .fillMaxWidth()
                .fillMaxHeight(0.94f)
                .glassPanel(RoundedCornerShape(22.dp), false)
                .padding(18.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Create your avatar",
                    style = MaterialTheme.typography.headlineSmall,
                    modifier = Modifier.weight(1f),
                )
                // Keeps the current style and records the previous state, so Undo brings back the
                // avatar from before the surprise.
                PillButton("Surprise me", onClick = {
                    change(AvatarMaker.surprise(recipe.style))
                })
                PillButton("Undo", icon = Icons.Filled.Refresh,
                    modifier = Modifier.padding(start = 8.dp),
                    onClick = {
                        val prev = undo.removeLastOrNull()
                        if (prev != null) { if (prev.first.style != recipe.style) tab = 0; recipe = prev.first; bg = prev.second }
                    })
            }

            // Preview and style picker.
            val preview: @Composable (Modifier) -> Unit = { m ->
                Column(m, horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        modifier = Modifier.size(if (isWide()) 220.dp else 150.dp)
                            .clip(CircleShape)
                            .then(Modifier.background(if (bg != null) colorOf(bg!!) else Color.White.copy(alpha = 0.06f))),
                    ) { AvatarImage(recipe, px = 512, modifier = Modifier.fillMaxSize()) }

                    Text("Style", style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.padding(top = 14.dp, bottom = 6.dp))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Each entry destructures into a style id and its label.
                        for ((sid, label) in AvatarMaker.styles) {
                            val active = recipe.style == sid
                            Chip(label, active, onClick = {
                                if (recipe.style != sid) {
                                    // first() needs presets(sid) to be non-empty for every listed
                                    // style, or this throws.
                                    change(AvatarMaker.presets(sid).first())
                                    // Resets to the first feature tab because the new style may
                                    // have a different number of tabs. An old index could then
                                    // point at another feature, or land on Background.
                                    tab = 0
                                }
                            })
                        }
                    }
                }
            }

            // Options - the active tab, and only the active tab.
            val options: @Composable (Modifier) -> Unit = { m ->
                Column(m) {
                    // The feature tabs across the top.
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Index-based items keep i aligned with the tab index used by getOrNull
                        // below.
                        items(tabNames.size) { i ->
                            val label = tabNames[i]
                            Chip(label, tab == i, onClick = { tab = i })
                        }
                    }
                    Column(
                        Modifier.weight(1f).verticalScroll(rememberScrollState())
                            .padding(6.dp),
                    ) {
                        // The Background index is one past the style's tabs, so getOrNull returns
                        // null exactly for it. For a style with 3 tabs, tab 3 gives null and
                        // Background shows.
                        val t = AvatarMaker.tabs(recipe.style).getOrNull(tab)
                        if (t == null) {
                            // Background: no colour, the accent colours plus a few fixed
                            // ones, or a custom pick.
                            Text("Background", style = MaterialTheme.typography.titleSmall,
                                modifier = Modifier.padding(top = 10.dp, bottom = 8.dp))
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                // None is active only when bg is null and sets the background to
                                // null through change, so it is undoable.
                                Chip("None", bg == null, onClick = { change(b = null) })
                                for (c in Accent.entries.map { it.hex } +
                                    listOf("#ffffff", "#1f2937", "#65c9ff", "#a7ffc4", "#ffd5dc")) {
                                    // The String? equals extension returns false for a null bg,
                                    // and ignoreCase lets a stored "#FFFFFF" light the "#ffffff"
                                    // swatch.
                                    Swatch(c, bg.equals(c, ignoreCase = true)) { change(b = c) }
                                }
                                Chip("Custom…", false, onClick = { custom = !custom })
                            }
                            // Seeds the picker with the current background, or the theme accent
                            // when there is none. Each pick goes through change, so every pick
                            // adds an undo entry.
                            if (custom) ColourPicker(bg ?: ThemeState.accentHex) { change(b = it) }
                        } else {
                            for (p in t.parts) {
                                Text(p.label, style = MaterialTheme.typography.titleSmall,
                                    modifier = Modifier.padding(top = 12.dp, bottom = 8.dp))
                                FlowRow(
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalArrangement = Arrangement.spacedBy(10.dp),
                                ) {
                                    for (v in p.values) {
                                        // A missing key reads as "", so when a part is unset its
                                        // empty-value option shows as active.
                                        val active = recipe.opts[p.key].orEmpty() == v
                                        if (p.colour) {
                                            // Colour values are stored without the leading '#',
                                            // which is added here only for display; the raw v goes
                                            // into opts.
                                            Swatch("#$v", active) {
                                                // Adding a pair to the map replaces any existing
                                                // value for p.key and leaves the other options
                                                // untouched.
                                                change(recipe.copy(opts = recipe.opts + (p.key to v)))
                                            }
                                        } else {
                                            // A thumbnail of the avatar with this option applied.
                                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                                val shape = RoundedCornerShape(16.dp)
                                                Box(
                                                    modifier = Modifier.size(72.dp)
                                                        .card(shape, hoverScale = 1.08f) {
                                                            // Clicking the thumbnail applies the same recipe
                                                            // copy that the thumbnail below renders.
                                                            change(recipe.copy(opts = recipe.opts + (p.key to v)))
                                                        }
                                                        .background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(16.dp))
                                                        .then(
                                                            if (active) Modifier.border(3.dp, Palette.accent, RoundedCornerShape(16.dp))
                                                            else Modifier,
                                                        ),
                                                ) {
                                                    // Renders the current recipe with only this one
                                                    // option swapped in, so each tile previews its own
                                                    // effect at the smaller 144 size.
                                                    AvatarImage(
                                                        recipe.copy(opts = recipe.opts + (p.key to v)),
                                                        px = 144, modifier = Modifier.fillMaxSize().padding(4.dp),
                                                    )
                                                }
                                                // An empty value gets a caption, or a 72dp
                                                // blank means nothing.
                                                if (v.isEmpty()) {
                                                    Text("None", style = MaterialTheme.typography.labelSmall,
                                                        modifier = Modifier.padding(top = 2.dp))
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Side by side on wide screens, stacked otherwise.
            if (isWide()) {
                // weight(1f) gives the body all height left between the header row and the footer
                // row.
                Row(Modifier.weight(1f).padding(top = 12.dp)) {
                    // The preview's width is capped so the options column takes the rest of the
                    // wide layout.
                    preview(Modifier.widthIn(max = 280.dp).padding(end = 20.dp))
                    options(Modifier.weight(1f))
                }
            } else {
                // When stacked, the preview takes its natural height and the options column
                // scrolls in the remaining space.
                Column(Modifier.weight(1f).padding(top = 12.dp)) {
                    preview(Modifier.fillMaxWidth().padding(bottom = 8.dp))
                    options(Modifier.weight(1f))
                }
            }

            Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                horizontalArrangement = Arrangement.End) {
                Text("Avatars by DiceBear (dicebear.com), drawn on this device.",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f).align(Alignment.CenterVertically))
                // Cancel and dismissing the dialog both call onClose without onSave, so edits are
                // discarded.
                PillButton("Cancel", onClick = { onClose() })
                PillButton("Save", icon = Icons.Filled.Check,
                    modifier = Modifier.padding(start = 10.dp), onClick = {
                        onSave(Avatars.withColour(AvatarMaker.encode(recipe), bg))
                        onClose()
                    })
            }
        }
    }
}

/**
 * A 38dp clickable circle filled with hex. When selected it has a 3dp focus-ring border; otherwise
 * it has a 1dp faint white outline.
 */
@Composable
private fun Swatch(hex: String, selected: Boolean, onClick: () -> Unit) {
    // card comes before background and border in the chain, so its shape, hover scale and click
    // apply to the whole circle.
    Box(
        modifier = Modifier.size(38.dp)
            .card(CircleShape, hoverScale = 1.12f, onClick = { onClick() })
            .background(colorOf(hex), CircleShape)
            .then(Modifier.border(width = if (selected) 3.dp else 1.dp,
                color = if (selected) Palette.focusRing else Color.White.copy(alpha = 0.25f),
                shape = CircleShape)),
    )
}
