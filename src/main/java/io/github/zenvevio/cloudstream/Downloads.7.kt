package io.github.zenvevio.cloudstream

import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.coroutineScope

object Downloads {
    // item id to (joined file, init length, piece offsets: [0] = init end, [i+1] = end of piece i)
    private val joined = ConcurrentHashMap<String, Joined>()
    // A joined output file with the length of its init part and the start offset of each piece.
    private class Joined(val file: File, val initLength: Int, val starts: LongArray)

    /** Download speed in bytes per second, smoothed over readings at least 0.4 s apart. */
    private class Meter {
        private var lastTime = 0L
        private var speed = 0L
        private var lastBytes = -1L

        @Synchronized
        fun tick(bytes: Long): Long {
            val now = System.nanoTime()
            val last = lastBytes
            // The first reading only records a baseline and returns the previous speed, which is 0
            // on a new meter.
            if (last < 0L) {
                lastBytes = bytes
                lastTime = now
                return speed
            }
            val seconds = (now - lastTime) / 1e9
            // Readings under 0.4 s apart keep the old baseline, so their bytes count toward the
            // next measured interval.
            if (seconds >= 0.4) {
                // A byte count that went down yields 0 rather than a negative speed.
                val current = ((bytes - last) / seconds).toLong().coerceAtLeast(0L)
                // With speed 1000 and current 2000, the result is 700 + 600 = 1300; while speed is
                // 0, the reading is taken as is.
                speed = if (speed != 0L) (speed * 0.7 + current * 0.3).toLong() else current
                lastBytes = bytes
                lastTime = now
            }
            return speed
        }
    }
}
