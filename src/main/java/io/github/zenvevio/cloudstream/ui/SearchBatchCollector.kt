/*
 * Collects provider search batches into Compose state and appends each non-empty batch to results,
 * paired with its MainAPI.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.SearchResponse
import io.github.zenvevio.cloudstream.SearchBatch
import kotlinx.coroutines.flow.FlowCollector

internal class SearchBatchCollector<T>(
    private val results: SnapshotStateList<Pair<MainAPI, List<SearchResponse>>>,
    private val searching: MutableState<Int>,
) : FlowCollector<SearchBatch> {
    override suspend fun emit(batch: SearchBatch) {
        // Counts down once per batch, empty or not, so a value of 3 reaches 0 after three batches.
        searching.value = searching.value - 1
        if (batch.results.isNotEmpty()) {
            results.add(batch.api to batch.results)
        }
    }
}
