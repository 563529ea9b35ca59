/*
 * Two composables for the home screen. MetaLine builds a row of details from a LoadResponse and
 * falls back to the search item only for the score. SourcePicker shows the current source as a
 * tappable pill that opens SourceList. Its open flag lives in remembered local state: a tap on the
 * pill sets it, and SourceList's dismiss callback clears it.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.SearchResponse

@Composable
fun MetaLine(item: SearchResponse?, details: LoadResponse?, modifier: Modifier = Modifier) {
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Year, runtime, content rating and score; each is skipped when missing.
        details?.year?.let { Text("$it", style = MaterialTheme.typography.titleSmall) }
        // Zero or negative durations are dropped before formatMinutes runs, so no "0" runtime is
        // shown.
        details?.duration?.takeIf { it > 0 }?.let { Text(formatMinutes(it), style = MaterialTheme.typography.titleSmall) }
        details?.contentRating?.takeIf { it.isNotBlank() }?.let { rating ->
            Pill(rating, filled = true)
        }
        // The details score wins; scoreText on the search item is used only when details or its
        // score is null.
        val score = details?.score?.toString(10) ?: item?.let { scoreText(it) }
        // A score that renders as "0" is hidden like a missing one, so unrated entries show no
        // star.
        if (score != null && score != "0") {
            Text("★ $score", style = MaterialTheme.typography.titleSmall)
        }
    }
}

@Composable
fun SourcePicker(state: HomeState, modifier: Modifier = Modifier, plain: Boolean = false) {
    // The flag survives recomposition but resets to closed when SourcePicker leaves composition.
    var open by remember { mutableStateOf(false) }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // `plain` drops the pill's own glass background and uses a tighter leading padding.
        Row(
            Modifier.card(RoundedCornerShape(50)) { open = true }
                .then(if (plain) Modifier else Modifier.barGlass(RoundedCornerShape(50), 8))
                .padding(start = if (plain) 6.dp else 14.dp, top = 7.dp, end = 8.dp, bottom = 7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Shows "Source" when no api is selected; long names are cut to one line within 180dp.
            Text(
                state.api?.name ?: "Source",
                modifier = Modifier.widthIn(max = 180.dp),
                style = MaterialTheme.typography.labelLarge,
                overflow = TextOverflow.Ellipsis, maxLines = 1
            )
            Icon(Icons.Filled.ArrowDropDown, null, tint = Color.White)
        }
        // The list sits in the same Box, anchored top-start over the pill, and its callback closes
        // it.
        if (open) SourceList(state) { open = false }
    }
}
