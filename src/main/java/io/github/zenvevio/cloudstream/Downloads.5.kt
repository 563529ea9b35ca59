/*
 * Converts running totals of downloaded bytes into a smoothed bytes-per-second figure with Meter,
 * whose tick takes the latest total and returns the current estimate.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.utils.ExtractorLink
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object Downloads {
    private val hlsSaved = ConcurrentHashMap<String, String>()

    /** Download speed smoother: samples raw bytes at most 2.5 times a second, exponential moving average. */
    internal class Meter {
        private var speed = 0L          // display speed, bytes/s
        private var lastTime = 0L
        // A negative value means no baseline yet, so the first tick only records one and returns
        // 0.
        private var lastBytes = -1L

        @Synchronized
        fun tick(bytes: Long): Long {
            val now = System.nanoTime()
            if (lastBytes < 0L) {   // first tick only anchors
                lastBytes = bytes; lastTime = now
                return speed
            }
            val dt = (now - lastTime) / 1e9
            // Calls less than 0.4 s apart keep the old baseline, so bytes build up until the
            // interval is long enough.
            if (dt >= 0.4) {  // ~2.5x/sec cadence
                // A total lower than the baseline would give a negative rate, so it is clamped to
                // 0.
                val rate = ((bytes - lastBytes) / dt).toLong().coerceAtLeast(0)
                // When the speed is 0, the raw rate is used; otherwise it is a 70/30 blend. For
                // example, a speed of 1000 and a rate of 2000 give 700 + 600 = 1300.
                speed = if (speed == 0L) rate else (speed * 0.7 + rate * 0.3).toLong()
                lastBytes = bytes; lastTime = now
            }
            return speed
        }
    }
}
