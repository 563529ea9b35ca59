// Plain stand-in for the NewPipe extractor's downloader type (org.schabi.newpipe.extractor.downloader): nothing is downloaded here.
package org.schabi.newpipe.extractor.downloader

abstract class Downloader
