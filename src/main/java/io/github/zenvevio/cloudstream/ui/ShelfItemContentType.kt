package io.github.zenvevio.cloudstream.ui

import kotlin.jvm.functions.Function1

/**
 * Maps a shelf index to the content type of the item at that index by
 * calling [contentType] on the element of [items].
 */
internal class ShelfItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Any?, Any?> {
    /**
     * A non-Number argument throws ClassCastException; a Long index is truncated by toInt.
     */
    override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())
    /**
     * An index outside items throws IndexOutOfBoundsException before contentType runs.
     */
    operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
