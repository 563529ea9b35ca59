/*
 * Supplies the result a lifecycle resume-pause effect returns; its pause-or-dispose callback does
 * nothing, so pausing or leaving composition undoes no state.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class UpdateDialogPauseOrDisposeEffect(
    private val scope: LifecycleResumePauseEffectScope
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // No work on pause or dispose
    }
}
