@file:JvmName("PlaybackKt")

package io.github.zenvevio.cloudstream.ui

/** Formats seconds as h:mm:ss, or m:ss under an hour. */
fun clock(sec: Double): String {
    // Fractions are truncated and negative values clamp to 0. For example, 3725.9 becomes
    // "1:02:05" and 75 becomes "1:15".
    val s = sec.toLong().coerceAtLeast(0)
    val h = s / 3600; val m = (s % 3600) / 60; val r = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, r) else "%d:%02d".format(m, r)
}
