/*
 * Renders AvatarMaker's SVG avatars to bitmaps (AndroidSVG) and keeps them in a small memory cache
 * keyed by recipe and size.
 */
package io.github.zenvevio.cloudstream.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.LruCache
import com.caverock.androidsvg.SVG
import io.github.zenvevio.cloudstream.AvatarMaker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AvatarPictures {
    private val cache = LruCache<String, Bitmap>(64)

    private fun key(r: AvatarMaker.Recipe, px: Int) = AvatarMaker.encode(r) + "@" + px

    /** The bitmap already rendered for [r] at [px], or null. */
    fun cached(r: AvatarMaker.Recipe, px: Int): Bitmap? = cache.get(key(r, px))

    /** Renders [r] at [px] × [px] off the main thread; null when the SVG can't be drawn. */
    suspend fun get(r: AvatarMaker.Recipe, px: Int): Bitmap? = cached(r, px) ?: withContext(Dispatchers.Default) {
        runCatching {
            val svg = SVG.getFromString(AvatarMaker.svg(r))
            svg.setDocumentWidth(px.toFloat()); svg.setDocumentHeight(px.toFloat())
            Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888).also { svg.renderToCanvas(Canvas(it)) }
        }.getOrNull()?.also { cache.put(key(r, px), it) }
    }

    fun clear() = cache.evictAll()
}
