/*
 * Orders links so that non-torrent links come before torrents.
 */
package io.github.zenvevio.cloudstream.player

import com.elvarex.cloudstream3.utils.ExtractorLink
import io.github.zenvevio.cloudstream.Torrents

/** Direct links rank above torrents. */
private object RankedComparator : Comparator<ExtractorLink> {
  /**
   * compareValues puts false before true, and two links of the same kind compare as equal.
   */
  override fun compare(a: ExtractorLink, b: ExtractorLink) =
    compareValues(Torrents.isTorrent(a), Torrents.isTorrent(b))
}
