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
