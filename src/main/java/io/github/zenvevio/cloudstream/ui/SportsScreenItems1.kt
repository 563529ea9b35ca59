package io.github.zenvevio.cloudstream.ui

/** Default content type for news items: always null. */
object SportsScreenItems1 : (Any?) -> Void? { override fun invoke(v: Any?) = null }
