/*
 * Shows an avatar bitmap in Compose. It paints a bitmap already held by AvatarPictures straight
 * away, or an empty Box that keeps the layout space. It then swaps in whatever AvatarPictures.get
 * returns once produceState's coroutine finishes.
 */
package io.github.zenvevio.cloudstream.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import io.github.zenvevio.cloudstream.AvatarMaker

/** Paints the avatar for [r] at [px], loading it through [AvatarPictures] off the
 *  composition; an empty [Box] holds the space until the bitmap is ready. */
@Composable
fun AvatarImage(r: AvatarMaker.Recipe, px: Int, modifier: Modifier = Modifier) {
    // Synchronous cache lookup on every recomposition, used as produceState's initial
    // value, so an avatar already in the cache paints on this same composition instead
    // of waiting a frame for the effect.
    val cached = AvatarPictures.cached(r, px)
    // Keyed on r and px, so a new recipe or size restarts the loader. produceState's state is
    // remembered without keys, so the previous bitmap stays on screen until the new load assigns.
    val bitmap by produceState(initialValue = cached, r, px) {
        // A null result leaves the empty Box showing.
        value = AvatarPictures.get(r, px)
    }
    // Both branches take the same modifier, so the placeholder occupies the size the image will
    // fill.
    bitmap?.let {
        Image(it.asImageBitmap(), contentDescription = null, modifier = modifier, contentScale = ContentScale.Fit)
    } ?: Box(modifier)
}
