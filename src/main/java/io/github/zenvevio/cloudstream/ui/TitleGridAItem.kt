/*
 * Draws one grid cell: it casts the item at the given index to Discover.Title and shows it as a
 * PosterCard, which opens the title when clicked. A dirty mask built from the caller's changed
 * flags decides whether the body runs or the whole group is skipped. The click lambda lives in the
 * composer's remembered slot and is rebuilt only when the title instance changes.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.Dp

import com.elvarex.cloudstream3.SearchResponse

import io.github.zenvevio.cloudstream.Discover

@Suppress("UNCHECKED_CAST")
class TitleGridAItem(private val items: List<Any?>, private val poster: Float) :
    Function4<LazyItemScope, Int, Composer, Int, Unit>, Any() {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // If changed sets neither bit of 6, the composer compares scope itself and records 4 if it
        // differs or 2 if it does not.
        if (changed and 6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // The same check for index, recording 32 if it changed or 16 if not.
        if (changed and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // The body is skipped only when the masked mask is exactly 146: scope unchanged (2), index
        // unchanged (16), plus the 128 bit from changed.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // Unchecked cast, so an item that is not a Discover.Title throws ClassCastException.
            val title = items[index] as Discover.Title
            composer.startReplaceGroup(-240138757)
            sourceInformation(composer, "CN(t)*157@10004L11,157@9982L33:DiscoverScreen.kt#qf3twr")
            sourceInformationMarkerStart(composer, -423387726, "CC(remember):DiscoverScreen.kt#9igjgp")
            // Reuse the click handler until the title changes.
            val changedInstance = composer.changedInstance(title)
            var onClick = composer.rememberedValue()
            // Composer.Empty marks a slot that was never written, so the first composition always
            // builds the handler.
            if (changedInstance || onClick === Composer.Empty) {
                onClick = { openTitle(title) }
                composer.updateRememberedValue(onClick)
            }
            sourceInformationMarkerEnd(composer)
            // poster passes through as a Dp unchanged, so 110f becomes 110.dp.
            PosterCard(title as SearchResponse, Dp(poster), null, null, null, false, null, onClick as () -> Unit,
                composer, Discover.Title.`$stable`, 124)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing relevant changed, so the cell's earlier output stays and its group is
            // stepped over.
            composer.skipToGroupEnd()
        }
    }
}
