package io.github.zenvevio.cloudstream

import android.util.Log
import java.io.File
import java.util.concurrent.CancellationException

/**
 * Runs one scheduled item and records the outcome. On the first failure of an item with a
 * source, its partial files are removed and it is queued again once; otherwise it is marked
 * FAILED. Afterwards the job is dropped and the scheduler runs again.
 *
 * @param item the [Downloads.Item] to run.
 */
private suspend fun runScheduledItem(item: Downloads.Item) {
    try {
        Downloads.run(item.id)
        Downloads.update(item.id) { it.copy(state = Downloads.State.DONE, error = null, resumesAt = 0L) }
    } catch (err: Throwable) {
        // A cancelled job is neither retried nor marked FAILED, but finally still runs.
        if (err is CancellationException) throw err
        Log.w("downloads", "${item.title} ${item.label ?: ""}: $err")
        // Reads the stored item rather than the passed-in copy, so retried and source are current.
        val current = Downloads.items[item.id]
        if (current != null && !current.retried && current.source != null) {
            // Removes the output, the .part file and the .parts folder, so the retry starts from
            // zero instead of resuming.
            current.file?.let { f ->
                File(f).delete()
                File("$f.part").delete()
                File("$f.parts").deleteRecursively()
            }
            Downloads.update(item.id) {
                // retried = true allows only one retry; the next failure lands in the FAILED
                // branch.
                it.copy(
                    state = Downloads.State.QUEUED, progress = 0L, total = 0L,
                    attempts = 0, stalls = 0, file = null, retried = true,
                    height = 0, streamUrl = "", resumesAt = 0L,
                )
            }
        } else {
            Downloads.update(item.id) {
                it.copy(
                    state = Downloads.State.FAILED,
                    error = err.message ?: err.toString(),
                    resumesAt = 0L,
                )
            }
        }
    } finally {
        // Runs on success, failure and cancellation, so the slot always frees before rescheduling.
        Downloads.jobs.remove(item.id)
        Downloads.schedule()
    }
}
