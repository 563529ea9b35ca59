package io.github.zenvevio.cloudstream.ui

/** Default content type for filter items: always null. */
object SportsFilterNullContentType : (Any?) -> Void? { override fun invoke(v: Any?) = null }
