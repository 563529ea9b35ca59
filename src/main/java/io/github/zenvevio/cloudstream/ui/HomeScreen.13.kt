/*
 * Renders the home screen's backdrop from a SearchResponse by resolving its details and metadata,
 * choosing an artwork URL and headers, and drawing them through NetImage. When
 * ThemeState.fromArtwork is set, each painted image is passed to ArtworkColour, and a non-null
 * result is written to the shared ThemeState.artwork.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import coil3.Image
import com.elvarex.cloudstream3.SearchResponse
import io.github.zenvevio.cloudstream.Metadata

// Full-screen artwork behind the home screen: crossfades between items, fades the artwork
// out at the edges, dims it on request and lays grain on top.
@Composable
private fun Backdrop(item: SearchResponse?, modifier: Modifier, dim: Boolean) {
    // The artwork layer's alpha is 1 minus this value, so full dimming leaves it at 1 - 0.72 =
    // 0.28.
    val dimAlpha by animateFloatAsState(if (dim) 0.72f else 0f, label = "dim")
    Crossfade(
        targetState = item,
        modifier = modifier,
        label = "backdrop",
    ) { res ->
        Box(Modifier.fillMaxSize()) {
            Box(
                Modifier.fillMaxSize()
                    .then(Modifier.graphicsLayerAlpha(1f - dimAlpha))
                    .artworkFade(
                        listOf(0f to 1f, 0.3f to 0.88f, 0.55f to 0.35f, 0.8f to 0f),
                        listOf(0f to 0.5f, 0.18f to 0f, 0.5f to 0f, 0.78f to 0.9f, 1f to 1f),
                    ),
            ) {
                if (res != null) {
                    val details = rememberDetails(res.apiName, res.url)
                    val meta = rememberMetadata(details)
                    // Fallback order: metadata backdrop (only while Metadata.artwork is on), then
                    // details background, details poster, then the result's own poster.
                    val artUrl = meta?.backdrop?.takeIf { Metadata.artwork }
                        ?: details?.backgroundPosterUrl ?: details?.posterUrl ?: res.posterUrl
                    // Headers come from details whenever it has them, whichever source supplied
                    // the URL.
                    val artHeaders = details?.posterHeaders ?: res.posterHeaders
                    NetImage(
                        url = artUrl,
                        modifier = Modifier.fillMaxSize(),
                        headers = artHeaders,
                        alignment = Alignment.TopCenter,
                        unbounded = false,
                        onPainted = if (ThemeState.fromArtwork) {
                            // Keyed on artUrl, so the callback is rebuilt only when the URL
                            // changes; a null URL is passed as an empty string.
                            remember(artUrl) {
                                { img: Image ->
                                    ArtworkColour.of(artUrl ?: "", img)?.let { ThemeState.artwork = it }
                                }
                            }
                        } else {
                            null
                        },
                    )
                }
            }
            // Drawn after the artwork, so grain sits on top, ignores the dim alpha and still shows
            // when the item is null.
            Box(Modifier.fillMaxSize().grain())
        }
    }
}
