package io.github.zenvevio.cloudstream

import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object Downloads {
    enum class State { QUEUED, RUNNING, PAUSED, DONE, FAILED }

    /**
     * A SupervisorJob keeps one failed download from cancelling the others running in the same
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val items = ConcurrentHashMap<String, Item>()
    private val jobs = ConcurrentHashMap<String, Job>()
}
