package io.github.zenvevio.cloudstream

import java.util.function.BiFunction

// Adapts a Kotlin (T, U) -> R function to java.util.function.BiFunction
class DownloadsBiFunction<T, U, R>(
    private val function: (T, U)-> R) : BiFunction<T, U, R>
{
    /**
     * Passes both arguments straight through; exceptions from the wrapped function propagate
     * unchanged.
     */
    override fun apply(t: T, u: U): R {
        return function(t, u)
    }
}
