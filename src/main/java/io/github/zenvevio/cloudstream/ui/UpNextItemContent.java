/*
 * Emits one song row per lazy-list index. The track at that index in $items is drawn with SongRow
 * against the current queue, read from Music each time the row composes. Only the displayed list
 * is captured; the queue is never stored here.
 */
package io.github.zenvevio.cloudstream.ui;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import io.github.zenvevio.cloudstream.Music;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

/** Item content of the up-next list: one song row per queued track. */
public final class UpNextItemContent implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    final List<Music.Track> $items;

    public UpNextItemContent(List<Music.Track> list) {
        this.$items = list;
    }

    @Override
    public Unit invoke(LazyItemScope lazyItemScope, Integer num, Composer composer, Integer num2) {
        invoke(lazyItemScope, num.intValue(), composer, num2.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope items, int i, Composer composer, int i2) {
        int i3;
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        if ((i2 & 6) == 0) {
            i3 = i2 | (composer.changed(items) ? 4 : 2);
        } else {
            i3 = i2;
        }
        if ((i2 & 48) == 0) {
            i3 |= composer.changed(i) ? 32 : 16;
        }
        // An unchanged scope and index (flags 2 and 16, with bit 128 set) give 146 and let the row
        // skip.
        if (composer.shouldExecute((i3 & 147) != 146, i3 & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, i3, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            Music.Track t = (Music.Track) this.$items.get(i);
            composer.startReplaceGroup(618617231);
            ComposerKt.sourceInformation(composer, "CN(t)*729@47347L23:MusicScreen.kt#qf3twr");
            // Default mask 12 (4 + 8) leaves the third and fourth SongRow arguments at their
            // defaults, so the row gets no modifier and no playlist, unlike the track-list rows.
            MusicScreenKt.SongRow(t, Music.INSTANCE.getQueue(), null, null, composer, Music.Track.$stable, 12);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
                return;
            }
            return;
        }
        composer.skipToGroupEnd();
    }
}
