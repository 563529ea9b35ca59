package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableIntState
import io.github.zenvevio.cloudstream.ProviderTest
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Part of [ProviderTestsScreen]: the suspending per-provider test orchestration.
 */

/** Tests one provider (semaphore-bounded) and bumps the [tested] counter when it starts and when it finishes. */
private suspend fun runProviderTest(gate: Semaphore, row: Row, tested: MutableIntState) {
    gate.withPermit {
        row.state = 1
        row.detail = "Testing…"
        // Bumped here and again on finish, so each provider adds 2 and the counter reaches twice
        // the provider count.
        tested.intValue = tested.intValue + 1
        var err: String? = null
        var detail = ""
        try {
            ProviderTest.run(row.api).collect { m ->
                when (m) {
                    is T -> Unit
                    is P -> detail = m.detail
                    is Fl -> err = m.error
                }
            }
        } catch (t: Throwable) {
            // A thrown exception with no message falls back to its toString, so err is never null
            // here.
            err = t.message ?: t.toString()
        }
        // 3 = failed, 2 = passed
        row.state = if (err != null) 3 else 2
        // Any error, reported or thrown, wins over collected detail; blank detail shows as
        // "Passed".
        row.detail = err ?: detail.ifBlank { "Passed" }
        tested.intValue = tested.intValue + 1
    }
}
