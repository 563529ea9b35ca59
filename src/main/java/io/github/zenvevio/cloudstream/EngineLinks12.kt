package io.github.zenvevio.cloudstream

import kotlinx.coroutines.channels.ProducerScope
import kotlin.jvm.internal.Ref

// Sends the session's recorded events from fromEmitted on, advancing it.
// Returns true once Done has been sent, false when no further event is recorded yet.
internal suspend fun ProducerScope<LinkEvent>.engineLinks12(session: Engine.Session, fromEmitted: Ref.IntRef): Boolean {
    while (true) {
        // The lock is held only for the lookup, because send can suspend and runs outside it.
        val event = synchronized(session.events) { session.events.getOrNull(fromEmitted.element) } ?: return false
        fromEmitted.element++
        send(event)
        if (event is LinkEvent.Done) return true
    }
}
