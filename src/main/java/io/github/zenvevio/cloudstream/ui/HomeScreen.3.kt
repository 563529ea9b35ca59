/*
 * Renders the phone home-screen hero as a horizontal pager over the featured titles in HomeState,
 * one full-width card per title. Each page looks up details for its title and prefers them over
 * the list entry's own poster, headers and score, using the entry's values while details is null.
 * Tapping a card opens the title. Its play button starts playback through a coroutine scope held
 * by this composable. Dots under the pager follow the current page, and with no featured titles a
 * plain block takes the hero's place.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Phone hero banner: the featured titles in a pager with their artwork,
 * details and a play button, followed by page dots.
 */
@Composable
private fun PhoneHero(state: HomeState) {
    val featured = state.featured
    val scope = rememberCoroutineScope()
    // The page count is never zero. With an empty list the pager is not composed at all, because
    // the placeholder branch below runs instead.
    val pager = rememberPagerState { featured.size.coerceAtLeast(1) }
    // Only the first section's name is used, as the ranking label for every page. When there are
    // no sections it is null and the rank entry is left out.
    val topSection = state.sections.firstOrNull()?.list?.name
    Column(Modifier.fillMaxWidth().padding(top = 10.dp), verticalArrangement = Arrangement.Top) {
        if (featured.isEmpty()) {
            Box(
                Modifier
                    .padding(horizontal = 16.dp)
                    .fillMaxWidth()
                    .height(440.dp)
                    .background(Palette.surface, RoundedCornerShape(30.dp)),
            )
        } else {
            HorizontalPager(
                state = pager,
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 16.dp),
                pageSpacing = 12.dp,
            ) { page ->
                val response = featured[page]
                // Details are looked up per page by apiName and url and may be null. Every use
                // below falls back to the entry itself or drops the item.
                val details = rememberDetails(response.apiName, response.url)
                val shape = RoundedCornerShape(30.dp)
                // Shadow comes before clip so the shadow is drawn around the rounded shape rather
                // than cut off by it. The card modifier makes the whole card open the title.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(460.dp)
                        .shadow(20.dp, shape)
                        .clip(shape)
                        .card(shape, 1f, onClick = { openTitle(response) }),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The poster and its request headers are taken from the same source, either
                    // details or the response, so the headers match the URL they are sent with.
                    NetImage(
                        details?.posterUrl ?: response.posterUrl,
                        Modifier.fillMaxSize(),
                        headers = details?.posterHeaders ?: response.posterHeaders,
                    )
                    // Bottom scrim with a film-grain overlay.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .grain()
                            .background(
                                Brush.verticalGradient(
                                    0f to Color.Transparent,
                                    0.72f to Color.Transparent,
                                    1f to Color.Black.copy(alpha = 0.85f),
                                ),
                            ),
                    )
                    Column(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(horizontal = 18.dp, vertical = 18.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // listOfNotNull drops every missing part. For example, year 2021, duration
                        // 95, score 8 and a first section named Trending on page 0 give four
                        // items, the last being "#1 in Trending". A duration of 0 or less is
                        // dropped, and a score whose text is "0" is dropped.
                        val meta = listOfNotNull(
                            details?.year?.toString(),
                            details?.duration?.takeIf { it > 0 }?.let { formatMinutes(it) },
                            (details?.score?.toString(10) ?: scoreText(response))
                                ?.takeIf { it != "0" }?.let { "★ $it" },
                            topSection?.let { "#${page + 1} in $it" },
                        )
                        // When every part is missing, no meta line is drawn, so the play button
                        // sits directly under the artwork.
                        if (meta.isNotEmpty()) {
                            Text(
                                meta.joinToString(" · "),
                                modifier = Modifier.padding(top = 4.dp),
                                style = MaterialTheme.typography.bodyMedium,
                                color = Color.White.copy(alpha = 0.8f),
                                maxLines = 1,
                            )
                        }
                        // The scope comes from rememberCoroutineScope, so the playback call runs
                        // in a scope tied to this composable's place in the composition.
                        PillButton(
                            label = "Watch now",
                            icon = Icons.Filled.PlayArrow,
                            modifier = Modifier.padding(top = 14.dp),
                            onClick = { Playback.playFrom(scope, response) },
                        )
                    }
                }
            }
            // Page dots.
            if (featured.size > 1) {
                // Dots are only shown for two or more titles, since a single dot would carry no
                // information.
                Row(
                    Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (i in featured.indices) {
                        // Reading pager.currentPage here makes the row recompose as pages change.
                        // The active dot stretches to 18 dp wide while the others stay at 6 dp.
                        val active = pager.currentPage == i
                        Box(
                            Modifier
                                .size(width = if (active) 18.dp else 6.dp, height = 6.dp)
                                .background(
                                    if (active) Palette.accent else Color.White.copy(alpha = 0.35f),
                                    CircleShape,
                                ),
                        )
                    }
                }
            }
        }
    }
}
