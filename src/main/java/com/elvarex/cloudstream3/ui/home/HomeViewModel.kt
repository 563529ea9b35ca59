/*
 * Turns each continue-watching entry from the library into a resume-watching result, carrying over
 * its name, url, provider name and poster and converting its position and duration into a
 * position/duration pair.
 */
package com.elvarex.cloudstream3.ui.home

import com.elvarex.cloudstream3.utils.DataStoreHelper
import io.github.zenvevio.cloudstream.Library

class HomeViewModel {
    companion object {
        suspend fun getResumeWatching(): List<DataStoreHelper.ResumeWatchingResult> {
            // Each result takes its id from the url's hash code, so equal urls give equal ids.
            // Parent id, episode and season stay null, and the download flag stays false. toLong
            // drops the fraction, so 12.3456 seconds becomes 12345 milliseconds.
            return Library.continueWatching().map { entry ->
                DataStoreHelper.ResumeWatchingResult(
                    name = entry.name,
                    url = entry.url,
                    apiName = entry.apiName,
                    posterUrl = entry.posterUrl,
                    // Library positions are in seconds, PosDur expects milliseconds
                    watchPos = DataStoreHelper.PosDur(
                        (entry.position * 1000.0).toLong(),
                        (entry.duration * 1000.0).toLong(),
                    ),
                    id = entry.url.hashCode(),
                    parentId = null,
                    episode = null,
                    season = null,
                    isFromDownload = false,
                )
            }
        }
    }
}
