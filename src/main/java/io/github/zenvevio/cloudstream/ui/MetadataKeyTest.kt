package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.Metadata

/** Tests the entered key; testKey gives an error message, or null when the key works. */
internal suspend fun testMetadataKey(key: MutableState<String>, status: MutableState<String>) {
    // A null from testKey means success.
    status.value = Metadata.testKey(key.value) ?: "The key works."
}
