/*
 * Adds a country's iptv-org channel list as an M3U source on the IO dispatcher and names it after
 * the country. busy is released on both outcomes. Success only bumps version, with no fields to
 * clear.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.LiveTv
import io.github.zenvevio.cloudstream.LiveTv.Kind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The country picker — picking a country saves its iptv-org channel list
 * as an ordinary M3U source.
 */
private suspend fun pickCountryChannels(
    pickCountry: MutableState<String>,
    busy: MutableState<Boolean>,
    version: MutableIntState,
) {
    // The URL and name lookups run inside runCatching too, so an exception from them also becomes
    // a failed Result and is reported by toast.
    val result = withContext(Dispatchers.IO) {
        runCatching {
            LiveTv.add(
                Kind.M3U,
                LiveTv.iptvOrgCountryUrl(pickCountry.value),
                "${LiveTv.countryName(pickCountry.value)} (iptv-org)"
            )
        }
    }
    busy.value = false
    result.onSuccess { (source, count) ->
        App.toast("${source.name}: $count channels")
        version.intValue++
    }.onFailure {
        App.toast(it.message ?: "Couldn't load that country's channels")
    }
}
