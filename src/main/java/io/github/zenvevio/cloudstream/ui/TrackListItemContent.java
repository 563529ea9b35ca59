/*
 * Emits one song row per lazy-list index. invoke reads the track at that index from $items and
 * passes it to SongRow, together with $tracks, horizontal padding of $side and the $playlist
 * string. The change-flag check lets an unchanged scope and index skip the whole row.
 */
package io.github.zenvevio.cloudstream.ui;

import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;

import io.github.zenvevio.cloudstream.Music;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

/** Item content of the track list page: one song row per track. */
public final class TrackListItemContent implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    final List<Music.Track> $items;
    final String $playlist;
    final float $side;
    final List<Music.Track> $tracks;

    /**
     * The argument order is items, tracks, side, playlist. Swapping the two lists still compiles,
     * but would render one list while passing the other to SongRow.
     */
    public TrackListItemContent(List<Music.Track> list, List<Music.Track> list2, float f, String str) {
        this.$items = list;
        this.$tracks = list2;
        this.$side = f;
        this.$playlist = str;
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
        // The row is skipped only when the masked flags equal 146: scope unchanged (2), index
        // unchanged (16), bit 128 set and bit 1 clear.
        if (composer.shouldExecute((i3 & 147) != 146, i3 & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, i3, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            Music.Track t = (Music.Track) this.$items.get(i);
            composer.startReplaceGroup(873633325);
            ComposerKt.sourceInformation(composer, "CN(t)*458@28711L76:MusicScreen.kt#qf3twr");
            // Default mask 2 on the padding leaves vertical padding at zero, so $side applies to
            // left and right only. The trailing 0 means every SongRow argument is passed
            // explicitly, including the playlist.
            MusicScreenKt.SongRow(t, this.$tracks, PaddingKt.padding_VpY3zN4$default((Modifier) Modifier.Companion_3, this.$side, 0.0f, 2, null), this.$playlist, composer, Music.Track.$stable, 0);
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
