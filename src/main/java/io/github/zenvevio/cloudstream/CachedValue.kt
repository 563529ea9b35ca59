package io.github.zenvevio.cloudstream

import android.util.Log
import org.json.JSONObject

private suspend fun cachedValue(compute: suspend () -> JSONObject?): JSONObject? {
    // Acquired before try, so finally never releases an unheld permit.
    Metadata.permits.acquire(); try {
        return runCatching { compute() }.getOrElse { Log.w("metadata", it.toString()); null }
    } finally { Metadata.permits.release() }
}
