/*
 * Installs the app-wide image loader and shrinks poster URLs when low-resolution mode is on. low
 * comes from the explicit setting, or from Memory.saver when the setting is null. It drives both
 * RGB565 decoding in install and the URL rewrites in sized. clearCache empties both caches of
 * whichever loader the singleton holds.
 */
package io.github.zenvevio.cloudstream

import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import coil3.request.allowHardware
import coil3.request.allowRgb565
import java.io.File
import okio.Path.Companion.toOkioPath

object Images {
    val lowMemoryDevice: Boolean get() = Memory.saver
    val low: Boolean get() = Settings.lowResImages ?: lowMemoryDevice

    fun install() {
        // The cache size and low are read when this factory builds the loader, not at install
        // time.
        SingletonImageLoader.setSafe { ctx ->
            val diskMb = Settings.imageCacheMb
            ImageLoader.Builder(ctx)
                .memoryCache {
                    MemoryCache.Builder()
                        .maxSizePercent(ctx, Memory.imageCachePercent)
                        .build()
                }
                .apply {
                    // Zero or a negative size turns the disk cache off. For example, 250 gives 250
                    // × 1024 × 1024 = 262,144,000 bytes.
                    if (diskMb > 0) {
                        diskCache {
                            DiskCache.Builder()
                                .directory(File(ctx.cacheDir, "image_cache").toOkioPath())
                                .maxSizeBytes(diskMb * 1024L * 1024L)
                                .build()
                        }
                    } else {
                        diskCache(null)
                    }
                }
                .allowRgb565(low)
                // Hardware bitmaps can't be drawn into a software canvas, so
                // disable them app-wide.
                .allowHardware(false)
                .build()
        }
    }

    /**
     * Each pattern captures the text around the size segment, so a rewrite replaces only that
     * segment.
     */
    private val tmdb = Regex("(image\\.tmdb\\.org/t/p/)(original|w\\d+)(/)")
    private val metahub = Regex("(images\\.metahub\\.space/\\w+/)(large|medium)(/)")
    private val amazon = Regex("\\._V1_[^/]*?\\.(jpg|jpeg|png|webp)$", RegexOption.IGNORE_CASE)

    // Rewrite a poster URL to a smaller rendition when low-res images are on.
    // `wide` picks the larger rendition for backdrops/heroes.
    fun sized(url: String, wide: Boolean = false): String {
        if (!low) return url
        if (url.contains("image.tmdb.org")) {
            return tmdb.replace(url) { m ->
                val current = m.groupValues[2]
                // "original", "w1280" or any wide request maps to w780. "w500" maps to w342.
                val big = wide || current == "original" || current.drop(1).toIntOrNull().let { it != null && it >= 1000 }
                m.groupValues[1] + (if (big) "w780" else "w342") + m.groupValues[3]
            }
        }
        if (url.contains("metahub.space")) {
            return metahub.replace(url) { m -> m.groupValues[1] + (if (wide) "large" else "medium") + m.groupValues[3] }
        }
        if (url.contains("media-amazon.com") && amazon.containsMatchIn(url)) {
            // The whole suffix after "._V1_" is replaced by a fixed width, keeping the captured
            // extension with its original case.
            return amazon.replace(url) { m -> "._V1_SX" + (if (wide) 780 else 342) + "." + m.groupValues[1] }
        }
        // Hosts that are not recognised keep their URL unchanged.
        return url
    }

    fun clearCache() {
        // Any failure while getting or clearing the loader is swallowed.
        runCatching {
            val loader = SingletonImageLoader.get(App.context)
            loader.memoryCache?.clear()
            loader.diskCache?.clear()
        }
    }
}
