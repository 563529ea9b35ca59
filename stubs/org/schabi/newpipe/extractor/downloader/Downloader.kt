// Plain stand-in for the NewPipe extractor's downloader type (org.schabi.newpipe.extractor.downloader): fetches a page's text.
package org.schabi.newpipe.extractor.downloader

abstract class Downloader {
    /** The body of a GET to [url]; throws on failure. */
    abstract fun get(url: String): String
}
