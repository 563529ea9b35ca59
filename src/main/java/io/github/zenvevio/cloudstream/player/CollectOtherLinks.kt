/*
 * Finds this title in another provider and streams that provider's links into the current player
 * through SearchOthersCollector.
 */
package io.github.zenvevio.cloudstream.player

import com.elvarex.cloudstream3.MainAPI

import io.github.zenvevio.cloudstream.Engine

import kotlin.jvm.internal.Ref

/** Another provider's sources, folded into the link list playing from this one. */
internal suspend fun collectOtherLinks(
    controller: PlayerController,
    other: MainAPI,
    found: Ref.IntRef,
    from: MutableSet<String>,
) {
    // With no match in the other provider nothing is collected, and found and from stay unchanged.
    val target = controller.matchIn(other) ?: return
    Engine.links(other, target.data).collect(SearchOthersCollector(controller, other, found, from))
}
