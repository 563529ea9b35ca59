/*
 * Wraps a Kotlin lambda as a java.util.function.Predicate, forwarding each test call to it.
 */
package io.github.zenvevio.cloudstream

import java.util.function.Predicate

/** Java [Predicate] that delegates to a Kotlin function. */
class EnginePredicate6(private val f: (Any?) -> Boolean) : Predicate<Any?> {
    override fun test(t: Any?): Boolean = f(t)
}
