/*
 * Defines every navigation destination as one sealed set, so a `when` over Screen must handle each
 * case. Most destinations carry only strings that identify a source, section or title. Player
 * carries the loaded API, response and playable item themselves. The live TV cases carry their
 * channel list so another channel can be picked from the same screen.
 */
package io.github.zenvevio.cloudstream.ui

import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI

import io.github.zenvevio.cloudstream.LiveTv
import io.github.zenvevio.cloudstream.Playable

/** App navigation destinations. */
sealed interface Screen {
    /** A repository, by its address and name. */
    data class Repository(val url: String, val name: String) : Screen
    /**
     * Identifies one title by its source's apiName and url, with the name and an optional poster
     * carried alongside.
     */
    data class Details(
        val apiName: String,
        val url: String,
        val name: String,
        val posterUrl: String?,
    ) : Screen

    /** The list of titles in one section of a source. */
    data class Catalog(val apiName: String, val sectionName: String, val title: String = sectionName) : Screen
    /**
     * chooseSource defaults to false, and channels and channel stay null except for live TV.
     */
    data class Player(
        val api: MainAPI,
        val response: LoadResponse,
        val playable: Playable,
        val chooseSource: Boolean = false,
        /** Live TV only: the channel list, and which channel is on screen now. */
        val channels: List<LiveTv.Channel>? = null,
        val channel: LiveTv.Channel? = null,
    ) : Screen
    /** Plays a live channel in the web player. */
    data class WebPlayer(
        val channel: LiveTv.Channel,
        /** The channels available alongside [channel]. */
        val channels: List<LiveTv.Channel> = emptyList(),
    ) : Screen
    data object AddFromPhone : Screen
    data object Discover : Screen
    /** One settings category. */
    data class SettingsPage(val section: String) : Screen
    /** The provider test suite. */
    data object ProviderTests : Screen
}
