/*
 * Shows a dialog that lets the user pick which search result the response's metadata should come
 * from. The search field's text feeds a `LaunchedEffect` keyed on a round counter, so each Search
 * press or keyboard search bumps the counter and restarts the search. The nullable results state
 * drives one of three views: a spinner, an empty message or a list of candidates. Tapping a
 * candidate, "Automatic" or "No match" goes through `done`, which stores the choice and then
 * closes the dialog and notifies the caller.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elvarex.cloudstream3.LoadResponse
import io.github.zenvevio.cloudstream.Metadata
import kotlin.coroutines.cancellation.CancellationException

/** Lets the user fix a wrong title match by searching for the right one by name. */
@Composable
fun MatchDialog(r: LoadResponse, onClose: () -> Unit, onChanged: () -> Unit) {
    // Remembered per response so the name is cleaned once, not on every recomposition.
    val (title, year) =
        remember(r) { Metadata.cleanTitle(r.name) }

    // Lead with the cleaned title plus the year.
    val initialQuery = r.year?.toString() ?: year?.toString()
    // Nulls are dropped before joining, so a title "Dune" and year 2021 give "Dune 2021", and a
    // missing year gives just "Dune".
    val query = remember { mutableStateOf(listOfNotNull(title, initialQuery).joinToString(" ")) }
    // Incrementing this counter is the only way a new search starts, because it is the effect's
    // key.
    val round = remember { mutableIntStateOf(0) }
    // null = still searching; an empty list is distinct from "no answer yet".
    val results = remember { mutableStateOf<List<Metadata.Candidate>?>(null) }

    val key = round.intValue
    // A new key cancels the running search coroutine before launching another, so an older search
    // can't overwrite newer results.
    LaunchedEffect(key) {
        // Clearing first brings back the spinner while the new search runs.
        results.value = null
        // The query is read when the effect launches. A cancellation is rethrown so a superseded
        // search just ends. Any other failure becomes an empty list and shows the "Nothing found"
        // text.
        results.value = runCatching { Metadata.searchCandidates(query.value) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrDefault(emptyList())
    }

    // The stored choice for this response, read once. Its first and second parts are compared
    // below against a candidate's media type and id.
    val chosen = remember { Metadata.chosenMatch(r.apiName, r.url) }

    SimpleDialog(
        title = "Choose the right title",
        onClose = onClose,
        actions = {
            PillButton("Automatic", action = {
                if (chosen != null) done(onClose, onChanged) {
                    // Only runs when a choice is already stored; otherwise the button does nothing
                    // and the dialog stays open.
                    Metadata.chooseMatch(r.apiName, r.url, null, true)
                }
            })
            PillButton("No match", action = {
                done(onClose, onChanged) { Metadata.chooseMatch(r.apiName, r.url, null) }
            })
        },
    ) {
        Text(
            "Ratings, artwork, cast and similar titles for \u201c${r.name}\u201d come from the one you pick.",
            style = MaterialTheme.typography.bodySmall,
        )
        Row(
            Modifier.fillMaxWidth().padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.weight(1f),
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { round.intValue++ }),
            )
            PillButton("Search", Icons.Filled.Search, action = { round.intValue++ })
        }

        val matches = results.value
        when {
            // Still searching.
            matches == null -> Spinner(Modifier.fillMaxWidth().padding(24.dp))

            // Reached both when the search really returned nothing and when it failed.
            matches.isEmpty() -> Text(
                "Nothing found. Try another spelling, or the original title.",
                style = MaterialTheme.typography.bodyMedium,
            )

            else -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // At most 20 candidates are shown, however many come back.
                for (candidate in matches.take(20)) {
                    // Marks the row that matches the stored choice with a check and the accent
                    // color.
                    val selected = chosen != null &&
                        chosen.first == candidate.mediaType && chosen.second == candidate.id
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .card(RoundedCornerShape(10.dp), 1.02f) {
                                // Tapping the card stores this candidate and closes the dialog.
                                done(onClose, onChanged) {
                                    Metadata.chooseMatch(r.apiName, r.url, candidate)
                                }
                            }
                            .padding(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A width of 46dp with a 2:3 ratio gives a 69dp-tall poster.
                        NetImage(
                            candidate.poster,
                            Modifier.width(46.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(6.dp)),
                        )
                        Column(Modifier.padding(start = 12.dp).weight(1f)) {
                            Text(candidate.title + if (selected) "  ✓" else "",
                                color = if (selected) Palette.accent else Color.White,
                                style = MaterialTheme.typography.titleSmall)
                            // For example "2021 · Series"; any media type other than "tv" is
                            // labelled "Film", and a missing year leaves just the type.
                            Text(listOfNotNull(
                                candidate.year?.toString(),
                                if (candidate.mediaType == "tv") "Series" else "Film",
                            ).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                            candidate.overview?.let {
                                Text(it, style = MaterialTheme.typography.bodySmall,
                                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The action runs first, so the choice is stored before `onChanged` fires. The dialog is closed
 * before the caller is told to refresh.
 */
private fun done(onClose: () -> Unit, onChanged: () -> Unit, action: () -> Unit) {
    action()
    onClose()
    onChanged()
}
