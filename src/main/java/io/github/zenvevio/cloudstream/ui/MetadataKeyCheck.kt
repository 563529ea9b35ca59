/*
 * Runs a key test and puts its outcome into a status state.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.Metadata

/** Runs the metadata key through a test lookup and reports the result. */
internal suspend fun checkMetadataKey(keyState: MutableState<String>, statusState: MutableState<String>) {
    // A null result means no problem, so the success text shows instead.
    statusState.value = Metadata.testKey(keyState.value) ?: "The key works."
}
