/*
 * Shows the home screen's MDBList section: it loads rows through MdbList, caches the result in
 * HomeRowsMemory under a profile, key and links string, and draws each row as a titled LazyRow of
 * poster cards. Cached rows for the same key appear at once, and the fresh load replaces them when
 * it finishes.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.MdbList
import io.github.zenvevio.cloudstream.Profiles
import io.github.zenvevio.cloudstream.Settings

/**
 * Loads the MDBList rows for the current profile and draws each row as a titled,
 * horizontally scrolling strip of posters.
 */
@Composable
fun MdbListRows(posterWidth: Dp) {
    // Cached rows are only reused while the profile, key and list links stay the same.
    val key = Profiles.current.id + "|" + Settings.mdblistKey + Settings.mdblistLinks
    // A cache entry made under another key, such as a different profile, is ignored, so the
    // section starts empty.
    val cached = HomeRowsMemory.mdb.takeIf { it.first == key }?.second ?: emptyList()
    // produceState restarts whenever key changes. A failed load becomes an empty list, and that
    // empty list is cached too.
    val rows by produceState(cached, key) {
        val loaded = runCatching { MdbList.rows() }.getOrDefault(emptyList())
        HomeRowsMemory.mdb = key to loaded
        value = loaded
    }
    val edge = if (isWide()) 40.dp else 16.dp
    Column {
        for (row in rows) {
            Column(Modifier.padding(top = 12.dp)) {
                SectionTitle(row.title, Modifier.padding(horizontal = edge))
                TvRowScroll { rowState ->
                    LazyRow(
                        state = rowState,
                        contentPadding = PaddingValues(edge, 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(if (isWide()) 14.dp else 10.dp),
                    ) {
                        // Ranked rows number their first ten entries by url.
                        val ranks = if (isRankedRow(row.title)) {
                            // Maps the first ten urls to ranks 1 to 10. If a url repeats, toMap
                            // keeps its later rank.
                            row.items.take(10).mapIndexed { index, item -> item.url to index + 1 }.toMap()
                        } else {
                            emptyMap()
                        }
                        // The row title is part of each item key, so the same url gets a different
                        // key in each row.
                        uniqueItems(row.items, key = { "mdb|" + row.title + "|" + it.url }) { item ->
                            PosterCard(item, width = posterWidth, rank = ranks[item.url])
                        }
                    }
                }
            }
        }
    }
}
