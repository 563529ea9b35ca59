/*
 * Runs the given comparator first, and only on a tie orders by time, newest first, so combined
 * with SharedDescendingComparator it puts shared entries first and then the newest.
 */
package io.github.zenvevio.cloudstream

import java.util.Comparator

class ThenByTimeDescendingComparator(
    private val thenByDescending: Comparator<CloudBackup.Remote>,
) : Comparator<CloudBackup.Remote> {
    override fun compare(o1: CloudBackup.Remote, o2: CloudBackup.Remote): Int {
        val thenByResult = thenByDescending.compare(o1, o2)
        return if (thenByResult != 0) thenByResult else compareValues(o2.time, o1.time)
    }
}
