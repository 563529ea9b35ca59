package io.github.zenvevio.cloudstream.ui

/** Default content type for filter items: always null. */
object SportsScreenFilterItems1 : (Any?) -> Void? { override fun invoke(v: Any?) = null }
