/*
 * Renders one cell of a second title grid in the same way as TitleGridAItem. Only its group keys
 * differ, so the two grids keep separate slot groups. The caller's changed bits, together with the
 * composer's own checks on scope and index, decide whether the cell is redrawn or skipped. Each
 * cell casts its item to Discover.Title and draws a PosterCard whose click handler is remembered
 * per title instance.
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
class TitleGridBItem(private val items: List<Any?>, private val poster: Float) :
    Function4<LazyItemScope, Int, Composer, Int, Unit>, Any() {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // With no verdict on scope in changed, 4 is recorded if the composer sees scope as
        // changed, and 2 otherwise.
        if (changed and 6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // Likewise for index: 32 if it changed, 16 if unchanged.
        if (changed and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Runs unless the masked mask is exactly 146, which needs both unchanged results (2 and
        // 16) plus bit 128 from changed.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // Throws ClassCastException if items holds anything other than a Discover.Title.
            val title = items[index] as Discover.Title
            composer.startReplaceGroup(-559776721)
            sourceInformation(composer, "CN(t)*172@11127L11,172@11105L33:DiscoverScreen.kt#qf3twr")
            sourceInformationMarkerStart(composer, 1783058686, "CC(remember):DiscoverScreen.kt#9igjgp")
            // Reuse the click handler until the title changes.
            val changedInstance = composer.changedInstance(title)
            var onClick = composer.rememberedValue()
            // The slot holds Composer.Empty on first composition, so a handler is built then.
            if (changedInstance || onClick === Composer.Empty) {
                onClick = { openTitle(title) }
                composer.updateRememberedValue(onClick)
            }
            sourceInformationMarkerEnd(composer)
            // The poster float is wrapped as a Dp as it is, so 120f gives 120.dp.
            PosterCard(title as SearchResponse, Dp(poster), null, null, null, false, null, onClick as () -> Unit,
                composer, Discover.Title.`$stable`, 124)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Keeps the earlier output for this cell when neither scope nor index changed.
            composer.skipToGroupEnd()
        }
    }
}
