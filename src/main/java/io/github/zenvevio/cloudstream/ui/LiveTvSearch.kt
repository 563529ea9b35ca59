package io.github.zenvevio.cloudstream.ui

/** A channel name to prefill and search for in the Live TV grid. */
object LiveTvSearch { var pending: String = "" }
