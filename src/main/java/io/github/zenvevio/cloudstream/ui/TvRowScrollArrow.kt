/*
 * Animates a lazy row's scroll by a fixed pixel step, forward or, with the step negated, backward,
 * suspending until the animation ends.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class TvRowScrollArrow(
    private val state: LazyListState,
    private val forward: Boolean,
    private val step: Float,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        state.animateScrollBy(if (forward) step else -step)
    }
}
