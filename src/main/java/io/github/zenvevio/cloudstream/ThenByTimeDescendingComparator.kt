/*
 * Runs the given comparator first, and only on a tie orders by time, newest first, so combined
 * with SharedDescendingComparator it puts shared entries first and then the newest.
 */
package io.github.zenvevio.cloudstream

import java.util.Comparator

class ThenByTimeDescendingComparator(
    private val first: Comparator<CloudBackup.Remote>,
) : Comparator<CloudBackup.Remote> {
    override fun compare(a: CloudBackup.Remote, b: CloudBackup.Remote): Int {
        val byFirst = first.compare(a, b)
        return if (byFirst != 0) byFirst else compareValues(b.time, a.time)
    }
}
