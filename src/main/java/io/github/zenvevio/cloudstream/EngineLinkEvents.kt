/*
 * Lets a caller stream a link session's buffered events bit by bit, resuming from a shared index
 * whenever new events may have arrived.
 */
package io.github.zenvevio.cloudstream

import kotlinx.coroutines.channels.ProducerScope
import kotlin.jvm.internal.Ref

/**
 * Replays a session's buffered events from [index] onward, advancing index;
 * true once Done was sent, false when caught up to the producer.
 */
internal suspend fun ProducerScope<LinkEvent>.sendLinkEvents(
    session: Engine.Session,
    index: Ref.IntRef,
): Boolean {
    while (true) {
        // The lock covers only the read, so the suspending send never runs while the lock is held.
        val ev = synchronized(session.events) { session.events.getOrNull(index.element) } ?: return false
        index.element++
        send(ev)
        if (ev is LinkEvent.Done) return true
    }
}
