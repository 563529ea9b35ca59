// Stand-in for the provider API's NewPipe downloader (com.elvarex.cloudstream3.DownloaderTestImpl): GETs through the app's OkHttp client.
package com.elvarex.cloudstream3

import org.schabi.newpipe.extractor.downloader.Downloader

class DownloaderTestImpl private constructor() : Downloader() {
    override fun get(url: String): String =
        app.baseClient.newCall(okhttp3.Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw java.io.IOException("HTTP ${response.code} for $url")
            response.body.string()
        }

    companion object {
        private val instance = DownloaderTestImpl()

        @JvmStatic
        fun getInstance(): DownloaderTestImpl = instance
    }
}
