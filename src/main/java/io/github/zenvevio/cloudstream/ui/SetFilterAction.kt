package io.github.zenvevio.cloudstream.ui

/** Applies the given filter to the sports state. */
internal class SetFilterAction(
    private val state: SportsState,
    private val filter: String,
) : () -> Unit { override operator fun invoke() { state.filter = filter } }
