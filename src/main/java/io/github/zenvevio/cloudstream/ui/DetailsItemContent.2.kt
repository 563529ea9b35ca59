/*
 * Renders one item of a lazy list of similar titles: a fixed-width column with a 2:3 poster card,
 * an optional score badge and a title cut to two lines. The class is itself the item lambda, so an
 * instance can be handed straight to a lazy list builder, and each call looks up its element by
 * the index it receives.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import io.github.zenvevio.cloudstream.Metadata

private class DetailsItemContent(
    private val items: List<Metadata.Similar>,
    private val wide: Boolean
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, i: Int) {
        // i must be below items.size, or this lookup throws IndexOutOfBoundsException.
        val element = items[i]
        // The poster height follows from this width and the 2:3 ratio, for example 140dp wide
        // gives 210dp tall.
        Column(Modifier.width(if (wide) 140.dp else 108.dp)) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(2f / 3f)
                    .card(click = similarClick(element)),
                contentAlignment = Alignment.TopStart
            ) {
                NetImage(
                    url = element.poster,
                    modifier = Modifier.fillMaxSize()
                )
                // Only positive scores get a badge
                element.vote?.takeIf { it > 0 }?.let {
                    ScoreBadge(
                        text = "%.1f".format(it),
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(6.dp)
                    )
                }
            }
            Text(
                element.title,
                Modifier.padding(top = 6.dp),
                style = MaterialTheme.typography.titleSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
