/*
 * Starts one coroutine per target provider on Engine's dispatcher. Each one runs searchOthersTimed
 * with the shared player, counter and source set. All the jobs run in parallel and belong to the
 * caller's scope.
 */
package io.github.zenvevio.cloudstream.player

import com.elvarex.cloudstream3.MainAPI
import io.github.zenvevio.cloudstream.Engine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/// Search the other providers in parallel: one job per provider on Engine's dispatcher,
/// each capped at 60 seconds; a failed or timed-out lookup is ignored.
fun CoroutineScope.launchOtherSearches(
    targets: List<MainAPI>,
    player: PlayerController, found: Ref.IntRef, from: Set<String>,
) {
    for (api in targets) launch(Engine.dispatcher) {
        // runCatching also catches withTimeout's TimeoutCancellationException, so a slow provider
        // ends quietly without cancelling its siblings or the scope.
        runCatching { withTimeout(60_000) { searchOthersTimed(player, api, found, from) } }
    }
}
