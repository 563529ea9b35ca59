package io.github.zenvevio.cloudstream.ui

import kotlin.jvm.functions.Function1

/** Default content type for track list items: every item maps to `null`. */
@Suppress("UNUSED_PARAMETER")
internal object TrackListNullKey : Function1<Any?, Any?> {
    /**
     * Null for every item puts all track list items under one shared content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
