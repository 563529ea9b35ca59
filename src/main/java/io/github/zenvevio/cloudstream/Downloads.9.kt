package io.github.zenvevio.cloudstream

/**
 * Groups the download lifecycle enum and the immutable record for one download; the object holds
 * no state of its own.
 */
object Downloads {
    enum class State { QUEUED, RUNNING, PAUSED, DONE, FAILED }
}
