/*
 * Compares pairs only by their string, so pairs with the same text compare equal whatever their
 * first value.
 */
package io.github.zenvevio.cloudstream.ui

/** Orders music choice pairs by their second, text value. */
internal class MusicChoiceSortComparator<T> : Comparator<Pair<T, String>> {

    override fun compare(a: Pair<T, String>, b: Pair<T, String>): Int =
        compareValues(a.second, b.second)
}
