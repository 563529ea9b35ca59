/*
 * Tells FocusKeeper when the node that holds a focusable item is detached.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.ui.Modifier

// Tells FocusKeeper when a focusable item leaves the composition.
internal class DetachWatch(var item: FocusKeeper.Item) : Modifier.Node() {
    override fun onDetach() = FocusKeeper.detaching(item)
}
