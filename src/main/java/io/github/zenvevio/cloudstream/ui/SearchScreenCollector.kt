/*
 * Folds each provider's search batch into the screen state. Every batch lowers the pending count,
 * records its provider as answered in the run, and may append one row of results.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.SearchResponse

import io.github.zenvevio.cloudstream.SearchBatch

import kotlinx.coroutines.flow.FlowCollector

internal class SearchScreenCollector(
    private val searchRun: SearchMemory.Run,
    private val results: SnapshotStateList<Pair<MainAPI, List<SearchResponse>>>,
    private val searching: MutableState<Int>,
) : FlowCollector<SearchBatch> {
    override suspend fun emit(batch: SearchBatch) {
        // The count goes down for every batch, whether or not it has results.
        searching.value = searching.value - 1
        searchRun.answered += batch.api.name
        // Only the first non-empty batch for a provider name adds a row. Empty or repeat batches
        // still count as answered.
        if (batch.results.isNotEmpty() && results.none { it.first.name == batch.api.name }) {
            results += batch.api to batch.results
        }
    }
}
