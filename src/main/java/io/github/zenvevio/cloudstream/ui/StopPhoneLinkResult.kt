/*
 * Compose DisposableEffect cleanup that stops PhoneLink when the effect leaves composition or
 * restarts.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.DisposableEffectResult
import io.github.zenvevio.cloudstream.PhoneLink

class StopPhoneLinkResult : DisposableEffectResult {
    override fun dispose() {
        PhoneLink.stop()
    }
}
