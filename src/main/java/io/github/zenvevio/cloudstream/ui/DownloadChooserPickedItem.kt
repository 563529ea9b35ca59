/*
 * Draws one chip for each tag string and marks it picked when the tag is in the shared picked set.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Item slot for the chooser's tag chips; a chip shows whether its tag is picked. */
internal class DownloadChooserPickedItem(
    private val items: List<String>,
    private val picked: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val f = items[i]
        val isPicked = f in picked.value
        // The click handler is remembered against picked, isPicked and f, so it is rebuilt each
        // time this tag's picked status flips.
        Chip(
            f, isPicked,
            onClick = remember(picked, isPicked, f) { DownloadChooserToggle(isPicked, f, picked) },
        )
    }
}
