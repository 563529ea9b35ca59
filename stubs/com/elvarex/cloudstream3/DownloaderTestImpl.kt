// Stand-in for the provider API's NewPipe downloader (com.elvarex.cloudstream3.DownloaderTestImpl); the NewPipe stand-in never downloads.
package com.elvarex.cloudstream3

import org.schabi.newpipe.extractor.downloader.Downloader

class DownloaderTestImpl private constructor() : Downloader() {
    companion object {
        private val instance = DownloaderTestImpl()

        @JvmStatic
        fun getInstance(): DownloaderTestImpl = instance
    }
}
