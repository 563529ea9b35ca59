/*
 * Callback that adds the received item through PhoneLink.add, launched as a coroutine on the
 * supplied scope.
 */
package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.PhoneLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AddItemAction(
    private val scope: CoroutineScope,
    private val item: PhoneLink.Received
) : () -> Unit {
    override fun invoke() {
        scope.launch { PhoneLink.add(item) }
    }
}
