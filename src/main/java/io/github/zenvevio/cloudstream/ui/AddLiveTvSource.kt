/*
 * Saves a live TV source built from form state on the IO dispatcher and reports the outcome by
 * toast. Failures come back as a Result rather than being thrown, so the busy flag is released on
 * both paths. Only success clears the text fields, leaving kind as chosen, and bumps version.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.LiveTv
import io.github.zenvevio.cloudstream.LiveTv.Kind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Save a source, then clear the form and bump the list. */
private suspend fun addLiveTvSource(
    kind: MutableState<Kind>,
    url: MutableState<String>,
    name: MutableState<String>,
    epg: MutableState<String>,
    user: MutableState<String>,
    pass: MutableState<String>,
    busy: MutableState<Boolean>,
    version: MutableIntState,
) {
    // runCatching turns any exception from LiveTv.add into a failed Result, which is handled
    // below.
    val result = withContext(Dispatchers.IO) {
        runCatching {
            LiveTv.add(
                kind.value,
                url.value,
                name.value,
                epg.value,
                user.value,
                pass.value
            )
        }
    }
    busy.value = false
    result.onSuccess { (source, count) ->
        App.toast("${source.name}: $count channels")
        url.value = ""
        name.value = ""
        epg.value = ""
        user.value = ""
        pass.value = ""
        version.intValue++
    }.onFailure {
        App.toast(it.message ?: "Couldn't add that source")
    }
}
