package io.github.zenvevio.cloudstream.ui

import kotlin.jvm.functions.Function1

/**
 * Maps a shelf index to the key of the item at that index by calling [key]
 * on the element of [items].
 */
internal class ShelfItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Any?, Any?> {
    /**
     * A non-Number argument throws ClassCastException; a Long index is truncated by toInt.
     */
    override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    operator fun invoke(index: Int): Any? = key.invoke(items[index])
}
