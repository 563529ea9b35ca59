/*
 * Builds the set of list-style sources offered as MainAPI instances. Each backing API is created
 * lazily and reused. title builds a Discover.Title whose id is "list:" plus the IMDb id or the
 * name.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.TvType

// List/provider sources exposed as MainAPIs.
object ListSources {
    /**
     * Created on first use and then shared across every apis() call.
     */
    private val weTrakr by lazy { WeTrakrApi() }
    private val mdbList by lazy { MdbListApi() }
    private val discover by lazy { DiscoverApi() }
    private val local by lazy { LocalApi() }

    /**
     * The conditions are checked again on each call. An exception while checking WeTrakr counts as
     * not connected. MdbList appears when a key or any non-blank link is set.
     */
    fun apis(): List<MainAPI> = listOf(
        // A source is only exposed when connected / configured; Discover and
        // the local device are always offered.
        if (runCatching { WeTrakr.available && WeTrakr.connected }.getOrDefault(false)) weTrakr else null,
        if (Settings.mdblistKey.isNotBlank() || Settings.mdblistLinks.any { it.isNotBlank() }) mdbList else null,
        discover,
        local,
    ).mapNotNull { it }

    // A Title keyed to an external IMDb id (or the name when there is none).
    internal fun title(name: String, imdb: String?, series: Boolean, year: Int? = null, label: String? = null, poster: String? = null): Discover.Title =
        Discover.Title(
            label?.let { "$name · $it" } ?: name,
            "list:" + (imdb ?: name),
            if (series) TvType.TvSeries else TvType.Movie,
            poster ?: imdb?.let { "https://images.metahub.space/poster/medium/$it/img" },
            null,
            year,
            null,
            name,
        )
}
