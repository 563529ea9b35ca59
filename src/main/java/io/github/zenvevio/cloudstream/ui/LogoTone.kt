/*
 * Tells whether a channel logo is dark and caches the answer per URL in a concurrent map, so each
 * URL is measured once. isDark shrinks the bitmap to 24x24 ARGB pixels, and darkPixels averages
 * the luma of the visible ones.
 */
package io.github.zenvevio.cloudstream.ui

import android.graphics.Bitmap
import coil3.BitmapImage
import coil3.Image
import java.util.concurrent.ConcurrentHashMap

/** Cache of channel-logo tone: url -> is-the-logo-dark. */
object LogoTone {
    val known = ConcurrentHashMap<String, Boolean>()

    fun isDark(url: String, image: Image): Boolean = known.getOrPut(url) {
        runCatching {
            // A non-bitmap image or any failure gives false, and that false is cached too.
            val bmp = (image as? BitmapImage)?.bitmap ?: return@runCatching false
            val s = Bitmap.createScaledBitmap(bmp.copy(Bitmap.Config.ARGB_8888, false), 24, 24, true)
            val px = IntArray(24 * 24); s.getPixels(px, 0, 24, 0, 0, 24, 24)
            darkPixels(px)
        }.getOrDefault(false)
    }

    /** True when the logo's transparent mark is dark. A fully
     *  opaque logo always reads light. */
    fun darkPixels(argb: IntArray): Boolean {
        var luma = 0.0; var n = 0; var hasAlpha = false
        for (p in argb) {
            val a = (p ushr 24) and 0xFF
            if (a < 200) hasAlpha = true
            if (a < 60) continue
            luma += (0.2126 * ((p shr 16) and 0xFF) + 0.7152 * ((p shr 8) and 0xFF) + 0.0722 * (p and 0xFF)) / 255
            n++
        }
        // A logo with some alpha under 200 whose visible pixels are black has a mean of 0, so it
        // is dark. A fully opaque logo is never dark.
        return hasAlpha && n > 0 && luma / n < 0.42
    }
}
