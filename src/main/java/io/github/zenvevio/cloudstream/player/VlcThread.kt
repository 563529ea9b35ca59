package io.github.zenvevio.cloudstream.player

import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// A single daemon worker for libVLC calls: keeps them off the calling thread
// and runs them one after another; failures are logged, not thrown.
object VlcThread {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "vlc-player").apply { isDaemon = true }
    }

    fun run(block: () -> Unit) {
        // A failing call is logged, and later calls still run on the same worker.
        executor.execute { runCatching(block).onFailure { Log.w("StreamGoat", "libVLC call failed", it) } }
    }
}
