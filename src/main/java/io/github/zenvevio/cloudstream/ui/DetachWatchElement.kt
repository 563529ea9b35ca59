/*
 * Wraps a FocusKeeper.Item as a Compose modifier element whose DetachWatch node survives
 * recomposition and is handed each new item.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.ui.node.ModifierNodeElement

/**
 * Modifier.Node element carrying [item]; on update the existing node receives
 * the current item instead of being recreated.
 */
internal data class DetachWatchElement(val item: FocusKeeper.Item) :
    ModifierNodeElement<DetachWatch>() {
    override fun create() = DetachWatch(item)
    /**
     * Compose calls this when the new element is unequal to the old one, which for this data class
     * means a different item.
     */
    override fun update(node: DetachWatch) {
        node.item = item
    }
}
