/*
 * Orders remotes by shared, highest first, by swapping the compareValues arguments.
 */
package io.github.zenvevio.cloudstream

import java.util.Comparator

class SharedDescendingComparator : Comparator<CloudBackup.Remote> {
    override fun compare(o1: CloudBackup.Remote, o2: CloudBackup.Remote): Int = compareValues(o2.shared, o1.shared)
}
