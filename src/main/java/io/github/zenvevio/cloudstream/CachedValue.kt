/*
 * Runs compute while holding one Metadata.permits permit, which finally releases on every exit.
 */
package io.github.zenvevio.cloudstream

import android.util.Log
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

private suspend fun cachedValue(compute: suspend () -> JSONObject?): JSONObject? {
    Metadata.permits.acquire(); try {
        // Cancellation is rethrown; any other failure is logged and yields null.
        return runCatching { compute() }.getOrElse { if (it is CancellationException) throw it; Log.w("metadata", it.toString()); null }
    } finally { Metadata.permits.release() }
}
