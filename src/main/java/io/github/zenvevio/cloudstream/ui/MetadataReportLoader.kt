/*
 * Builds a report with one line per MDBList list from the check results.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.MdbList

/** Checks every MDBList list and reports how each one came out. */
internal suspend fun loadMetadataReport(reportState: MutableState<List<String>>) {
    // A row means success and shows its item count, e.g. "12 titles"; with no row, the problem
    // text shows.
    reportState.value = MdbList.check().map { result ->
        result.row?.let { "✓ ${result.name}: ${it.items.size} titles" }
            ?: "✗ ${result.name}: ${result.problem}"
    }
}
