/*
 * Marks the received item ignored by passing its id and IgnoreReceived to PhoneLink.update.
 */
package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.PhoneLink

internal class IgnoreAction(
    private val item: PhoneLink.Received
) : () -> Unit {
    override fun invoke() {
        PhoneLink.update(item.id, IgnoreReceived)
    }
}
