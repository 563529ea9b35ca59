/*
 * Pairs each zoom mode with the label shown for it and the libVLC surface scale type it applies;
 * entries follow declaration order.
 */
package io.github.zenvevio.cloudstream.player

import org.videolan.libvlc.MediaPlayer

enum class Zoom(val label: String, val scale: MediaPlayer.ScaleType) {
    FIT("Fit", MediaPlayer.ScaleType.SURFACE_BEST_FIT),       // letterbox, full frame
    FILL("Fill", MediaPlayer.ScaleType.SURFACE_FIT_SCREEN),   // crop to fill, keep ratio
    STRETCH("Stretch", MediaPlayer.ScaleType.SURFACE_FILL),
    ORIGINAL("Original", MediaPlayer.ScaleType.SURFACE_ORIGINAL),
    /**
     * This entry and the next force a fixed aspect ratio.
     */
    WIDE("16:9", MediaPlayer.ScaleType.SURFACE_16_9),
    TV("4:3", MediaPlayer.ScaleType.SURFACE_4_3),
}
