/*
 * Draws the section at index as a catalog row with posters fixed at 112 dp; an index outside items
 * throws.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import io.github.zenvevio.cloudstream.Engine

// Item content for a home section on phones
@Composable
internal fun LazyItemScope.PhoneHomeSectionItem(
    items: List<Engine.HomeSection>,
    index: Int
) {
    val section = items[index]
    CatalogRow(section, posterWidth = 112.dp)
}
