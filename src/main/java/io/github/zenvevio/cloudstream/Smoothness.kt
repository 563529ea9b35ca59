/*
 * Counts rendered and janky frames of one activity window through JankStats and turns the counts
 * into a one-line summary; reset restarts both counters and the elapsed-time clock.
 */
package io.github.zenvevio.cloudstream

import android.app.Activity
import androidx.metrics.performance.JankStats

/**
 * Frame-pacing counter: [JankStats] watches the activity window's frames
 * and reports which of them were janky.
 */
object Smoothness {
    @Volatile var frames = 0L; private set
    @Volatile var janky = 0L; private set
    @Volatile var since = System.currentTimeMillis(); private set
    private var stats: JankStats? = null

    fun track(activity: Activity) {
        runCatching {
            stats = JankStats.createAndTrack(activity.window) {
                frames++
                if (it.isJank) janky++
            }
        }
    }

    fun reset() { frames = 0; janky = 0; since = System.currentTimeMillis() }

    fun report(): String {
        val min = (System.currentTimeMillis() - since) / 60_000.0
        // With no frames yet the percentage is 0 instead of a division by zero; for example, 30
        // janky frames out of 1,200 gives 2.5%.
        val pct = if (frames > 0) janky * 100.0 / frames else 0.0
        return "%,d frames in %.1f min · %d late (%.1f%%)".format(frames, min, janky, pct)
    }
}
