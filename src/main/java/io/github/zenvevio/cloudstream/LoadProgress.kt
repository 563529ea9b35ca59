/*
 * Progress counter that reports running only while done is below total.
 */
package io.github.zenvevio.cloudstream

data class LoadProgress(val done: Int, val total: Int) {
    val running get() = done < total
}
