/*
 * Increments WeTrakrSync's version counter on a new main-dispatcher coroutine, without waiting for
 * it to run.
 */
package io.github.zenvevio.cloudstream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Bumps [WeTrakrSync.version] on a new coroutine. */
fun WeTrakrSync.changed() {
    CoroutineScope(Dispatchers.Main).launch {
        version++
    }
}
