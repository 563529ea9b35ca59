// Stand-in for the provider API's base activity (com.elvarex.cloudstream3.MainActivity) and its plug-in load events.
package com.elvarex.cloudstream3

import androidx.fragment.app.FragmentActivity
import java.util.concurrent.CopyOnWriteArrayList

open class MainActivity : FragmentActivity() {
    companion object {
        /** Fired once every plug-in has been loaded. */
        val afterPluginsLoadedEvent = Event<Boolean>()

        /** Fired when the plug-ins the home page needs are loaded. */
        val mainPluginsLoadedEvent = Event<Boolean>()
    }
}

/** Observers called in the order they were added. */
class Event<T> {
    private val observers = CopyOnWriteArrayList<(T) -> Unit>()

    operator fun plusAssign(observer: (T) -> Unit) {
        observers += observer
    }

    operator fun invoke(value: T) = observers.forEach { it(value) }
}
