/*
 * Renders the hero block for a featured title, its compact metadata line and the animated
 * background glow behind the screen. TitleInfo takes a search result, loads its details and
 * metadata, and builds a kicker, a logo or name headline, a MetaLine, a plot excerpt and the Play,
 * More info and My list buttons. MetaLine turns a result and its optional loaded details into a
 * star rating and a dot-separated facts line. Details can be null, so each value derived from them
 * falls back to the search result or metadata, or is left out. Starfield draws drifting radial
 * orbs whose tint depends on the current route.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elvarex.cloudstream3.EpisodeResponse
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MovieLoadResponse
import com.elvarex.cloudstream3.Score
import com.elvarex.cloudstream3.SearchResponse
import io.github.zenvevio.cloudstream.Bookmark
import io.github.zenvevio.cloudstream.Library
import io.github.zenvevio.cloudstream.Metadata

/** Title block for a featured item: kicker, logo or name, meta line, plot and action buttons. */
@Composable
private fun TitleInfo(
    item: SearchResponse, rank: Int, rowName: String?, modifier: Modifier, compact: Boolean,
) {
    val details = rememberDetails(item.apiName, item.url)
    val meta = rememberMetadata(details)
    // This flag only decides whether the metadata logo can stand in for a missing details logo;
    // the plot fallback to meta.overview below does not check it.
    val rich = Metadata.artwork

    // On TV, focus Play on the first hero, but not while returning from another screen.
    val scope = rememberCoroutineScope()
    val playFocus = remember { FocusRequester() }
    // Keyed on Unit, this runs once when the block enters composition, not on every recomposition.
    // runCatching discards any exception thrown by requestFocus.
    LaunchedEffect(Unit) {
        if (isTv && rank == 0 && !FocusKeeper.returning) runCatching { playFocus.requestFocus() }
    }
    // Bookmark state, re-read when the title's URL changes.
    var saved by remember(item.url) { mutableStateOf(Library.isBookmarked(item.apiName, item.url)) }
    val bottomGutter = (if (compact) 16 else 28).dp
    Column(
        modifier = modifier.padding(start = 48.dp, top = 0.dp, end = 24.dp, bottom = bottomGutter)
            .widthIn(max = if (compact) 600.dp else 720.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // With rank 0 and rowName "Trending" this gives "#1 in Trending"; a null rowName drops the
        // rank part.
        val rankLabel = rowName?.let { "#${rank + 1} in $it" }
        // Only the first three tags are used, and an empty tag list becomes null so the kicker
        // never shows an empty segment.
        val genres = details?.tags?.take(3)?.takeIf { it.isNotEmpty() }?.joinToString(", ")
        val kicker = listOfNotNull(rankLabel, genres)
        // With both parts present this reads "#1 in Trending  ·  Action, Drama"; with neither, no
        // kicker line is drawn.
        if (kicker.isNotEmpty()) Text(
            kicker.joinToString("  ·  "),
            color = Palette.accent.copy(alpha = 0.95f), maxLines = 1, style = MaterialTheme.typography.titleMedium,
        )

        // The details logo wins, then the metadata logo if artwork is enabled; with neither, the
        // title name is shown as large text instead.
        val logo = details?.logoUrl ?: if (rich) meta?.logo else null
        if (logo != null) {
            NetImage(logo, Modifier.padding(vertical = if (compact) 6.dp else 12.dp).height(if (compact) 64.dp else 110.dp).widthIn(max = 520.dp).fillMaxWidth(), contentScale = ContentScale.Fit, alignment = Alignment.CenterStart)
        } else {
            Text(item.name, Modifier.padding(vertical = if (compact) 6.dp else 10.dp), style = MaterialTheme.typography.displayLarge.copy(fontSize = (if (compact) 34 else 52).sp, lineHeight = (if (compact) 38 else 56).sp), overflow = TextOverflow.Ellipsis, maxLines = 2)
        }

        MetaLine(item, details)
        // A blank plot from details counts as missing, so the metadata overview is used in its
        // place.
        val plot = details?.plot?.takeIf { it.isNotBlank() } ?: meta?.overview
        if (plot != null) Text(plot, Modifier.padding(top = if (compact) 6.dp else 12.dp), color = Palette.text.copy(alpha = 0.78f), overflow = TextOverflow.Ellipsis, maxLines = 2, style = MaterialTheme.typography.bodyLarge)

        // Both remember calls are keyed on the item, and Play also on the scope, so each click
        // lambda is rebuilt only when its keys change. The My list lambda stores toggleBookmark's
        // return value in saved, which switches the button's label and icon.
        Row(Modifier.padding(top = if (compact) 12.dp else 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            PillButton("Play", Icons.Filled.PlayArrow, Modifier.focusRequester(playFocus), onClick = remember(scope, item) { { Playback.playFrom(scope, item) } }, compact = compact)
            PillButton("More info", Icons.Filled.Info, onClick = remember(item) { { openTitle(item) } }, compact = compact)
            // "My list" shows whether the title is bookmarked; clicking toggles the bookmark.
            PillButton(
                if (saved) "In My list" else "My list",
                if (saved) Icons.Filled.Check else Icons.Filled.Add,
                onClick = { saved = Library.toggleBookmark(Bookmark(item.apiName, item.url, item.name, item.posterUrl, item.type?.name, System.currentTimeMillis())) }, compact = compact,
            )
        }
    }
}

/**
 * Builds a facts line in the order year, duration, kind, language, and puts the star rating before
 * it when one exists.
 */
@Composable
fun MetaLine(
    item: SearchResponse, details: LoadResponse?, modifier: Modifier = Modifier,
) {
    // The year is read from the loaded details when present, otherwise from the search result.
    val year = yearOf(details ?: item)
    // Only movies with a positive duration show one.
    val dur = (details as? MovieLoadResponse)?.duration?.takeIf { it > 0 }?.let { durationFmt(it) }
    // Underscores become spaces and the text is lowercased with its first letter capitalised, so a
    // name like "Live_Stream" reads "Live stream".
    val kind = details?.type?.name?.replace('_', ' ')?.lowercase()?.replaceFirstChar { it.uppercase() }
    // The language is looked for in the name first, then in the description for episode-based
    // titles or the plot for movies.
    val lang = (details as? EpisodeResponse)?.let { langOf(it.name) ?: langOf(it.description) }
        ?: (details as? MovieLoadResponse)?.let { langOf(it.name) ?: langOf(it.plot) }
    val bits = listOfNotNull(year, dur, kind, lang)
    // The search result's score is preferred, and the details score is used only when it is null.
    val rating = item.score ?: details?.score

    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        if (rating != null) {
            Text(rating.toString(Score.Stars), fontWeight = FontWeight.Bold, color = Palette.accent, style = MaterialTheme.typography.titleMedium)
        }
        if (bits.isNotEmpty()) {
            Text(bits.joinToString("   ·   "), color = Palette.textDim, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/** Drifting glow orbs behind the screen, tinted by the current destination. */
@Composable
private fun Starfield(tv: Boolean, r: Route, modifier: Modifier = Modifier) {
    // Two floats swing back and forth between their bounds. Their periods differ (9 s and 11.5 s),
    // so the orbs drift out of step.
    val drift = rememberInfiniteTransition(label = "stars")
    val d1 by drift.animateFloat(-42f, 42f, infiniteRepeatable(tween(9000, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "d1")
    val d2 by drift.animateFloat(26f, -38f, infiniteRepeatable(tween(11500, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "d2")
    // TV uses roughly half the alpha of the other layouts, which keeps the glow dimmer there.
    Canvas(modifier.fillMaxSize().background(Brush.radialGradient(listOf(Palette.violet.copy(alpha = if (tv) 0.034f else 0.064f), if (tv) Palette.bg else Palette.bg2.copy(alpha = 0.40f), Palette.bg), radius = 1180f))) {
        val w = size.width; val h = size.height
        // The drift is scaled by screen height. At h = 1080, d1 = 42 moves this orb by 42 × 1080 /
        // 260 ≈ 174 px.
        drawCircle(Brush.radialGradient(listOf(Palette.accent.copy(alpha = if (tv) 0.065f else 0.112f), Color.Transparent)), w * 0.32f, Offset(w * 0.72f, h * 0.42f + d1 * (h / 260f)))
        drawCircle(Brush.radialGradient(listOf(Palette.sky.copy(alpha = if (tv) 0.060f else 0.104f), Color.Transparent)), w * 0.26f, Offset(w * 0.12f, h * 0.30f + d2 * (h / 280f)))
        // Settings, About and ApiHome draw the third orb in the warn colour, and every other route
        // draws it in the accent colour.
        val settingsLike = r == Route.Settings || r == Route.About || r == Route.ApiHome
        drawCircle(Brush.radialGradient(listOf((if (settingsLike) Palette.warn else Palette.accent).copy(alpha = if (tv) 0.042f else 0.080f), Color.Transparent)), w * 0.18f, Offset(w * 0.55f, h * 0.80f + d1 * (h / 340f)))
    }
}
