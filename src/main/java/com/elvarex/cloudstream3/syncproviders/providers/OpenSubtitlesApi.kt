/*
 * Holds OpenSubtitles settings and cannot be instantiated: the private constructor leaves only
 * companion constants, and headers pairs the user agent with the API key for requests.
 */
package com.elvarex.cloudstream3.syncproviders.providers

class OpenSubtitlesApi private constructor() {
    companion object {
        const val API_KEY = "YOUR_OPENSUBTITLES_API_KEY"
        const val COOLDOWN_DURATION = 30_000L
        const val TAG = "OPENSUBS"
        const val HOST = "https://api.opensubtitles.com/api/v1"
        const val userAgent = "Cloudstream3 v0.2"
        val headers = mapOf(
            "user-agent" to userAgent,
            "Api-Key" to API_KEY
        )
    }

}
