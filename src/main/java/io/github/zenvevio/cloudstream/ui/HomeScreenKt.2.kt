/*
 * Draws the home screen's hero banner as a fixed-height box that layers a swipeable pager of
 * featured entries, the header controls row and page indicator dots. The controls are built once
 * as a lambda and placed whether or not there are featured entries. The title overlay reads the
 * first home section's list name, and the pager state drives both the visible page and which dot
 * is highlighted.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.elvarex.cloudstream3.SearchResponse

// Hero banner: a pager of featured entries with a title overlay, the row of header
// controls, and page indicator dots when there is more than one entry.
@Composable
private fun HeroInfo(
    state: HomeState,
    featured: List<SearchResponse>,
    pager: PagerState,
    height: Dp,
) {
    // Null when there are no sections; the same value is passed to every page's title overlay.
    val name = state.sections.firstOrNull()?.list?.name
    Box(Modifier.fillMaxWidth().height(height)) {
        // ── top nav controls ─────────────────────────────
        val controls: @Composable () -> Unit = {
            Row(
                Modifier
                    .statusBarsPadding()
                    .padding(start = 48.dp, top = topNavHeight - 4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                SourcePicker(state)
                HomeSearchButton()
                EditCatalogsButton(state)
                DiscoverButton()
            }
        }

        // With no featured entries only the controls are drawn, but the box still keeps the full
        // banner height.
        if (featured.isEmpty()) {
            controls()
        } else {
            HorizontalPager(state = pager, modifier = Modifier.fillMaxSize()) { page ->
                Box(Modifier.fillMaxSize()) {
                    // The last argument is true only when the banner is shorter than 460dp, e.g.
                    // 400dp gives true and 480dp gives false.
                    TitleInfo(
                        featured[page],
                        page,
                        name,
                        Modifier.align(Alignment.BottomStart),
                        height < 460.dp,
                    )
                }
            }
            // Placed after the pager so that, in the Box's drawing order, the controls sit above
            // the page content and receive touches first.
            controls()

            // page indicator: the current page is drawn as a wider pill
            if (featured.size > 1) {
                // Dots are only useful for paging, so a single entry shows none.
                Row(
                    Modifier.align(Alignment.BottomEnd).padding(end = 48.dp, bottom = 30.dp),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    // Reading pager.currentPage here makes the dots follow the pager; CircleShape
                    // on the 30×9dp active box rounds it into a pill.
                    for (i in 0 until featured.size) {
                        val active = pager.currentPage == i
                        Box(
                            Modifier
                                .size(if (active) 30.dp else 9.dp, 9.dp)
                                .background(
                                    if (active) Palette.text else Color.White.copy(alpha = 0.35f),
                                    CircleShape,
                                )
                        )
                    }
                }
            }
        }
    }
}
