package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.PhoneLink

internal object IgnoreReceived : (PhoneLink.Received) -> PhoneLink.Received {
    override fun invoke(received: PhoneLink.Received): PhoneLink.Received {
        // Only state changes; every other field carries over from received.
        return received.copy(state = "ignored")
    }
}
