package io.github.zenvevio.cloudstream

import java.util.function.Predicate

// Adapts a Kotlin predicate to java.util.function.Predicate.
class EngineExternalSyntheticLambda4(private val function: (Any?) -> Boolean) : Predicate<Any?> {

    /**
     * Delegates straight to the wrapped function, so null values reach it unchanged.
     */
    override fun test(value: Any?): Boolean {
        return function(value)
    }
}
