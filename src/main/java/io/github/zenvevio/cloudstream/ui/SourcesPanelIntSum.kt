/*
 * Adds two Ints; overflow wraps, so Int.MAX_VALUE plus 1 gives Int.MIN_VALUE.
 */
package io.github.zenvevio.cloudstream.ui

/** A reference to [Int.plus] as a two-argument function. */
internal object SourcesPanelIntSum : (Int, Int) -> Int {
    override fun invoke(a: Int, b: Int): Int = a + b
}
