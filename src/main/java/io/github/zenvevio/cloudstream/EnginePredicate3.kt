/*
 * Adapts a Kotlin lambda into a java.util.function.Predicate that Java APIs can call directly.
 */
package io.github.zenvevio.cloudstream

import java.util.function.Predicate

/** Java [Predicate] that delegates to a Kotlin function. */
class EnginePredicate3(private val f: (Any?) -> Boolean) : Predicate<Any?> {
    override fun test(t: Any?): Boolean = f(t)
}
