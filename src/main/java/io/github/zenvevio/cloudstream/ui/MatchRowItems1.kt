package io.github.zenvevio.cloudstream.ui

/** Default content type for match row items: always null. */
object MatchRowItems1 : (Any?) -> Void? { override fun invoke(v: Any?) = null }
