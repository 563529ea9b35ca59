/*
 * Reduces artwork to one colour: the image's bitmap is shrunk to 32x32, its pixels go through
 * vivid, and the packed ARGB result is cached under the caller's key. Later calls with that key
 * skip the bitmap work entirely.
 */
package io.github.zenvevio.cloudstream.ui

import android.graphics.Bitmap

import androidx.compose.ui.graphics.Color

import coil3.BitmapImage
import coil3.Image

import java.util.concurrent.ConcurrentHashMap

/**
 * Picks a single distinctive colour from artwork.
 *
 * Instead of taking the most common colour, this hue-clusters only colours with real saturation
 * (so muted areas are ignored outright) and keeps the colour from the most-populated cluster.
 *
 * Results are cached based on the key provided to [of].
 */
object ArtworkColour {

    /**
     * Only successful results are stored, so keys that produced null are recomputed on each call.
     */
    private val cache = ConcurrentHashMap<String, Int>()

    /**
     * Samples the vivid colour for the given [image] artwork. [key] identifies the artwork/track
     * and is used for caching. Returns `null` if no saturated colour can be found.
     */
    fun of(key: String, image: Image): Color? {
        // Return cached colour if we've already processed this key
        cache[key]?.let { return Color(it) }

        return try {
            // Non-bitmap images return null without touching the cache.
            val bmp = (image as? BitmapImage)?.bitmap ?: return null
            // Downscale to 32x32 for fast aggregation
            val tiny = Bitmap.createScaledBitmap(
                bmp.copy(Bitmap.Config.ARGB_8888, false), 32, 32, true
            )
            // Must match the 32x32 size passed to createScaledBitmap, or getPixels reads out of
            // bounds.
            val w = 32
            val h = 32
            val pixels = IntArray(w * h)
            tiny.getPixels(pixels, 0, w, 0, 0, w, h)
            
            // Pick the vivid seed colour from the pixel array
            val packed = vivid(pixels) ?: return null
            
            // Save to cache for future use
            cache[key] = packed
            Color(packed)
        } catch (e: Throwable) {
            // Any failure during copying, scaling or sampling yields null, which is not cached.
            null
        }
    }

    /**
     * The best distinctive colour in [argb], or `null` when nothing is saturated enough to draw
     * colour from (e.g. near-grey / single-coloured art).
     */
    internal fun vivid(argb: IntArray): Int? {
        // Cluster on HUE, counting only pixels with real saturation AND a not-blown-out / not-black
        // brightness. Near-grey (low sat), too-bright and too-dark pixels are skipped outright, so
        // they can never drag a muted or uniform-white cover off its true hue.
        val bucket = 10f
        // 360 / 10 gives 36 hue buckets of ten degrees each, for example hue 125 lands in bucket
        // 12.
        val count = DoubleArray((360f / bucket).toInt())
        val sumHsv = Array(count.size) { DoubleArray(3) }
        val hsv = FloatArray(3)
        for (argbPixel in argb) {
            android.graphics.Color.colorToHSV(argbPixel, hsv)
            val sat = hsv[1]
            if (sat < 0.28f) continue
            val value = hsv[2]
            // Drops dark pixels, and near-white ones unless clearly tinted: value 0.99 with sat
            // 0.35 is skipped, but sat 0.5 is kept.
            if (value < 0.22f || (value > 0.98f && sat < 0.40f)) continue

            // Weight by saturation*value so richer, more visible colours lead the pick.
            val w = (sat * value).toDouble()
            // The clamp keeps any hue of 360 or more inside the last bucket.
            val idx = (hsv[0] / bucket).toInt().coerceIn(0, count.size - 1)
            // A pixel with sat 0.5 and value 0.8 adds 0.4, so stronger colours count for more than
            // weak ones.
            count[idx] += w
            sumHsv[idx][0] += hsv[0] * w
            sumHsv[idx][1] += hsv[1] * w
            sumHsv[idx][2] += hsv[2] * w
        }
        
        var best = -1
        // Strict comparison keeps the lowest-hue bucket on ties.
        for (i in count.indices) if (best == -1 || count[best] < count[i]) best = i
        // The winner needs a total weight of at least 1.0, for example three pixels weighing 0.4
        // each.
        if (best == -1 || count[best] < 1.0) return null

        // Average the winning cluster's hue, but give it a rich, non-muddy saturation and a
        // consistent brightness so every artwork reads as one confident colour.
        val s = (sumHsv[best][1] / count[best]).toFloat().coerceIn(0.45f, 0.90f)
        // Brightness is clamped, so a cluster that averages 0.5 is lifted to 0.75.
        val v = (sumHsv[best][2] / count[best]).toFloat().coerceIn(0.75f, 1.00f)
        // Averaging hue inside one ten-degree bucket never spans the 0/360 wrap, so a plain
        // weighted mean is enough.
        return android.graphics.Color.HSVToColor(floatArrayOf((sumHsv[best][0] / count[best]).toFloat(), s, v))
    }
}
