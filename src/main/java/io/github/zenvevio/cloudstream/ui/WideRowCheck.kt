/*
 * Flags a row in the shared WideRows.wide map from reported card dimensions.
 */
package io.github.zenvevio.cloudstream.ui

/** Marks the row as wide once a card is noticeably wider than it is tall. */
class WideRowCheck(
    private val rowKey: String,
) : Function2<Int, Int, Unit> {
    override fun invoke(
        width: Int,
        height: Int,
    ) {
        // For example, a 130 by 100 card passes because 130 exceeds 120, while 120 by 100 does
        // not.
        if (width > height * 1.2f) WideRows.wide[rowKey] = true
    }
}
