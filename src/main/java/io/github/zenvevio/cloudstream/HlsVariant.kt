package io.github.zenvevio.cloudstream

/**
 * The comparators order this by height first, then bandwidth.
 */
data class V(val url: String, val height: Int, val bandwidth: Long)
