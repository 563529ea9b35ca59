/*
 * Runs one queued download to completion and decides what happens after it ends. A successful run
 * is marked DONE and handed to launchedTask on the shared scope. A failure leads to one of three
 * outcomes: a retry in place with backoff, a single clean restart, or FAILED. Whatever the
 * outcome, the job entry in jobs is removed and schedule() is called so another queued item can
 * start.
 */
package io.github.zenvevio.cloudstream

import android.util.Log
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun Downloads.runDownload(item: Downloads.Item) {
    // The job must be torn down and the next slot filled however this ends:
    // done, retrying, failed, or cancelled.
    try {
        try {
            // Returning normally counts as success; any exception other than cancellation goes to
            // the failure handling below.
            Downloads.run(item.id)
            Downloads.update(item.id) { it.copy(state = Downloads.State.DONE, error = null, speed = 0L) }
            // Runs on its own scope, outside this job.
            Downloads.items[item.id]?.let { done -> scope.launch { fetchItemQuietly(done) } }
        } catch (e: CancellationException) {
            // Cancelled: nothing to record, nothing to retry.
            throw e
        } catch (e: Throwable) {
            Log.w("downloads", "${item.title} ${item.label ?: ""}: $e")
            val current = Downloads.items[item.id]
            // A 401/403/404/410 means the link itself is gone, so retrying the
            // same URL cannot succeed. Skip the backed-off retries.
            val status = Regex("^HTTP (\\d{3})").find(e.message ?: "")
                ?.groupValues?.get(1)?.toIntOrNull()
            // For example, a message "HTTP 404 Not Found" yields 404, so deadLink is true; a
            // message without that prefix yields null, which matches nothing in the set.
            val deadLink = status in setOf(401, 403, 404, 410)
            when {
                // tries goes up only at the QUEUED update below, so failures with tries 0 to 3
                // take the backoff path and the fifth failure lands here.
                current?.source == null || deadLink || current.tries >= 4 ->
                    // No source, a dead link, or the retries ran out: one
                    // fresh start from scratch, then give up.
                    if (current != null && !current.retried && current.source != null) {
                        // Drop the broken output so the restart really is a start.
                        current.file?.let {
                            File(it).delete()
                            File("$it.part").delete()
                            File("$it.parts").deleteRecursively()
                        }
                        // Setting retried to true means the next failure through this branch marks
                        // the item FAILED instead.
                        update(item.id) {
                            it.copy(
                                state = Downloads.State.QUEUED,
                                bytes = 0L,
                                total = 0L,
                                segmentsDone = 0,
                                segments = 0,
                                file = null,
                                retried = true,
                                source = null,
                                speed = 0L,
                                tries = 0
                            )
                        }
                    } else update(item.id) {
                        // Falls back to the exception's string form when it has no message.
                        it.copy(state = Downloads.State.FAILED, error = e.message ?: "$e", speed = 0L)
                    }
                else -> {
                    // Otherwise retry in place, keeping what was downloaded.
                    update(item.id) { it.copy(error = "Retrying…", speed = 0L) }
                    // Wait a little longer after each try.
                    delay(3000L * (current.tries + 1))
                    // With tries at 0 the wait was 3 seconds, and with tries at 3 it was 12
                    // seconds; QUEUED lets schedule() pick the item up again.
                    update(item.id) { it.copy(state = Downloads.State.QUEUED, error = null, tries = it.tries + 1) }
                }
            }
        }
    } finally {
        // The entry is removed before schedule() runs so that this item's slot counts as free.
        jobs.remove(item.id)
        schedule()
    }
}
