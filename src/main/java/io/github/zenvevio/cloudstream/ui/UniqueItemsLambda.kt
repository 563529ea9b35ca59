/*
 * Draws one received item as a card row: its kind label, its text cut to two lines, an optional
 * status line and a trailing control. Both the status line and the control are picked from the
 * item's string state, so only "adding", "added", "failed", "ignored" and "waiting" have any
 * effect, and any other state shows neither. The row keeps no state of its own and reports taps
 * through onAdd and onIgnore.
 */
package io.github.zenvevio.cloudstream.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.PhoneLink

@Composable
fun ReceivedRow(item: PhoneLink.Received, onAdd: () -> Unit, onIgnore: () -> Unit) {
    val context = LocalContext.current
    Row(
        modifier = Modifier.fillMaxWidth().background(Palette.surface, RoundedCornerShape(12.dp)).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the text column all the width left over after the trailing control.
        Column(modifier = Modifier.weight(1f)) {
            Text(item.kind.label, style = MaterialTheme.typography.labelMedium, color = Palette.accent)
            Text(item.text, style = MaterialTheme.typography.bodyMedium, maxLines = 2)
            // Example: state "added" with message "2 repos" gives "Added ✓ · 2 repos"; with a null
            // message it gives just "Added ✓".
            val status = when (item.state) {
                "adding" -> "Adding…"
                "added" -> "Added ✓${if (item.message != null) " · ${item.message}" else ""}"
                "failed" -> "Couldn't add it: ${item.message ?: "unknown error"}"
                "ignored" -> "Ignored"
                else -> null
            }
            // No status line for "waiting" or for unknown states.
            if (status != null) {
                // Only the failed status uses the error colour.
                Text(
                    status,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (item.state == "failed") Palette.error else Palette.muted,
                )
            }
        }
        // The "ignored" state and unknown states get no trailing control.
        when (item.state) {
            "adding" -> Spinner(Modifier.size(28.dp))
            "added" -> if (item.repoUrl != null) {
                PillButton("Open repository", icon = Icons.Filled.Extension, compact = true) {
                    item.repoUrl?.let { url ->
                        runCatching {
                            // The new-task flag lets the view intent start from outside an
                            // activity task; runCatching drops failures such as no app handling
                            // the URL.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        }
                    }
                }
            }
            "failed", "waiting" -> {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // A failed item retries through the same onAdd callback, with only the label
                    // changed.
                    PillButton(
                        if (item.state == "failed") "Try again" else "Add",
                        icon = Icons.Filled.Add,
                        compact = true,
                        onClick = onAdd,
                    )
                    PillButton("Ignore", icon = Icons.Filled.Close, primary = false, compact = true, onClick = onIgnore)
                }
            }
            else -> {}
        }
    }
}
