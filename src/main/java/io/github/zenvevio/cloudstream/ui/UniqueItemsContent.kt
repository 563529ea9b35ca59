/*
 * Renders one item received from the phone as a rounded row: a text column on the left and
 * state-dependent controls on the right. The entry's state string drives two separate `when`
 * branches, one choosing the status line and one choosing the trailing controls. Unrecognised
 * states fall through both branches, so they show neither a status line nor any controls. Click
 * handlers come from OpenRepository, AddItemAction and IgnoreAction and are remembered by entry,
 * and also by scope for adding, so each new entry object rebuilds them.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import io.github.zenvevio.cloudstream.PhoneLink

import kotlinx.coroutines.CoroutineScope

// Card for one item received from the phone, with the actions that fit its state.
@Composable
fun LazyItemScope.UniqueItemsContent(
    items: List<PhoneLink.Received>,
    scope: CoroutineScope,
    index: Int,
) {
        // `get` throws if index is outside `items`, so the caller must pass an index within the
        // list.
        val entry = items.get(index)
       Row(
             modifier = Modifier.fillMaxWidth()
                 .background(Palette.surface, RoundedCornerShape(12.dp))
                 .padding(14.dp),
             verticalAlignment = Alignment.CenterVertically,
         ) {
             // Weight 1f gives the text column all width the trailing controls leave over, so
             // buttons keep their natural size.
             Column(Modifier.weight(1f)) {
                 Text(
                     entry.kind.label,
                     color = Palette.accent,
                     style = MaterialTheme.typography.labelMedium
                 )
                 Text(entry.text, maxLines = 2, style = MaterialTheme.typography.bodyMedium)
                 // For example, "added" with message "v2" gives "Added ✓ · v2", and with a null
                 // message just "Added ✓"; "waiting" maps to null, so it gets buttons but no
                 // status text.
                 val status = when (entry.state) {
                     "adding" -> "Adding…"
                     "added" -> "Added ✓" + (entry.message?.let { d -> " · $d" } ?: "")
                     "failed" -> "Couldn't add it: " + (entry.message ?: "unknown error")
                     "ignored" -> "Ignored"
                     else -> null
                 }
                 // Only the failed state is drawn in a fixed red; other statuses use the muted
                 // palette colour.
                 if (status != null) Text(
                     status,
                     color = if (entry.state == "failed") Color(0xFFF87171) else Palette.muted,
                     style = MaterialTheme.typography.bodySmall
                 )
             }
             // An "added" entry without a repoUrl, and any "ignored" entry, get an empty trailing
             // area.
             when (entry.state) {
                 "adding" -> Spinner(Modifier.size(28.dp))
                 "added" -> if (entry.repoUrl != null) {
                     PillButton(
                         "Open repository",
                         icon = Icons.Filled.Extension,
                         compact = true,
                         onClick = remember(entry) { OpenRepository(entry) }
                     )
                 }

                 "failed", "waiting" -> Row(
                     horizontalArrangement = Arrangement.spacedBy(8.dp),
                     verticalAlignment = Alignment.Top
                 ) {
                     // One button covers the first add ("waiting") and the retry ("failed"), both
                     // handled by AddItemAction with the given scope.
                     PillButton(
                         if (entry.state == "failed") "Try again" else "Add",
                         icon = Icons.Filled.Add,
                         compact = true,
                         onClick = remember(scope, entry) {
                             AddItemAction(
                                 scope,entry
                             )
                         }
                     )
                     // Ignore is drawn as the secondary button (`primary = false`) next to Add or
                     // Try again.
                     PillButton(
                         "Ignore", icon = Icons.Filled.Close,
                         primary = false,
                         compact = true,
                         onClick = remember(entry) { IgnoreAction(entry) }
                     )
                 }
             }
         }
}
