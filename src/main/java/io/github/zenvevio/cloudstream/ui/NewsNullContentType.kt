package io.github.zenvevio.cloudstream.ui

/** Default content type for news items: always null. */
object NewsNullContentType : (Any?) -> Void? { override fun invoke(v: Any?) = null }
