package io.github.zenvevio.cloudstream

import android.content.Context

/**
 * Remembers the real resolution measured for a stream, keyed by its link URL
 * without the query string, so a source that doesn't tag its quality can show
 * it on the next visit. Best-effort: every access is guarded.
 */
object MeasuredQuality {

    private fun prefs() =
        App.context.getSharedPreferences("measured_quality", Context.MODE_PRIVATE)

    /** Stable key: the URL without its query string, cut to its last 200 characters. */
    private fun key(url: String): String =
        url.substringBefore('?').takeLast(200)

    /** Real vertical pixels last measured for this link, or null if unknown. */
    fun get(url: String): Int? = runCatching {
        // A stored 0, a missing key or a read failure all give null.
        prefs().getInt(key(url), 0).takeIf { it > 0 }
    }.getOrNull()

    /** Snap measured dimensions to a 16:9 rung and remember it.
     *  Tiny clips keep their real height. */
    fun remember(url: String, width: Int, height: Int) {
        // Nothing is stored without a real measurement.
        if (width <= 0 || height <= 0) return
        // Either side can set the rung. For example, 1920x800 gives 1080 and 1280x536 gives 720.
        val h = when {
            width >= 3200 || height >= 2000 -> 2160
            width >= 2400 || height >= 1400 -> 1440
            width >= 1700 || height >= 1000 -> 1080
            width >= 1200 || height >= 700  -> 720
            width >= 800  || height >= 450  -> 480
            width >= 560  || height >= 320  -> 360
            else -> height                      // tiny clip: keep what it reported
        }
        runCatching {
            // Keep the store bounded: clear it once it holds more than 800 entries.
            if (prefs().all.size > 800) prefs().edit().clear().apply()
            prefs().edit().putInt(key(url), h).apply()
        }
    }

    /** Human label for a height: "1080p", "720p", "4K" (≥2160). */
    fun label(height: Int): String =
        if (height >= 2160) "4K" else "${height}p"
}
