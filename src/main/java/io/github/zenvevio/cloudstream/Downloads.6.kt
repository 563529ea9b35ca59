package io.github.zenvevio.cloudstream

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

object Downloads {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** A downloaded file split into pieces by their start offsets, after an init segment of [initLength] bytes. */
    private class Joined(val file: File, val initLength: Int, val starts: LongArray)
    private val joined = ConcurrentHashMap<String, Joined>()

    private val hlsKeys = ConcurrentHashMap<String, ByteArray>()
}
