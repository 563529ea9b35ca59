/*
 * Adds one link found by another provider to the controller's list, skipping torrents while they
 * are disabled and any URL already present.
 */
package io.github.zenvevio.cloudstream.player

import com.elvarex.cloudstream3.MainAPI

import io.github.zenvevio.cloudstream.LinkEvent
import io.github.zenvevio.cloudstream.Torrents

import kotlin.jvm.internal.Ref

/** Another provider/server link: torrents only when opted in, and never a duplicate of one we already have. */
internal suspend fun recordOtherLink(
    event: LinkEvent,
    controller: PlayerController,
    other: MainAPI,
    found: Ref.IntRef,
    from: MutableSet<String>,
) {
    // The cast throws for any event other than Link, so callers filter first, as
    // SearchOthersCollector does.
    val link = (event as LinkEvent.Link).link
    if (Torrents.isTorrent(link) && !Torrents.enabled) return
    if (controller.links.any { it.url == link.url }) return
    controller.sourceOf[link.url] = other.name
    controller.links.add(link)
    // found counts accepted links only, and rejected links leave both it and from unchanged.
    found.element++
    from += other.name
    controller.onNewLink()
}
