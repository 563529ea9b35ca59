/*
 * Adapts a two-argument Kotlin function to Java's BiFunction, passing both arguments and the
 * result through unchanged.
 */
package io.github.zenvevio.cloudstream.ui

import java.util.function.BiFunction

/** A Java [BiFunction] view of a two-argument Kotlin lambda. */
internal class SourcesPanelBiFunction(
    private val f: (Any?, Any?) -> Any?,
) : BiFunction<Any?, Any?, Any?> {
    override fun apply(t: Any?, u: Any?): Any? = f(t, u)
}
