// Stand-in for the provider API's account helpers (com.elvarex.cloudstream3.utils.DataStoreHelper), joined to the app's profiles.
package com.elvarex.cloudstream3.utils

import io.github.zenvevio.cloudstream.Profiles

object DataStoreHelper {
    /** The current profile's id. */
    val currentAccount: String get() = Profiles.current.id

    /** A position and a duration, in milliseconds. */
    data class PosDur(val position: Long, val duration: Long)

    data class ResumeWatchingResult(
        val name: String,
        val url: String,
        val apiName: String,
        val posterUrl: String?,
        val watchPos: PosDur?,
        val id: Int,
        val parentId: Int?,
        val episode: Int?,
        val season: Int?,
        val isFromDownload: Boolean,
    )
}
