/*
 * Holds one variant's URL, height and bandwidth, compared by the variant comparators.
 */
package io.github.zenvevio.cloudstream

data class HlsVariant(val url: String, val height: Int, val bandwidth: Long)
