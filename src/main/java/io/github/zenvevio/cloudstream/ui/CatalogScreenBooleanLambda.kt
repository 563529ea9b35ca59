package io.github.zenvevio.cloudstream.ui

/** Suspend lambda that returns its boolean argument unchanged. */
internal class CatalogScreenBooleanLambda : suspend (Boolean) -> Boolean {
    /**
     * Never actually suspends; the result is exactly the argument passed in.
     */
    override suspend fun invoke(value: Boolean) = value
}
