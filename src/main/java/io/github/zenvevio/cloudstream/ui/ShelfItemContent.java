/*
 * Renders one card per lazy-list index. The lazy layout calls invoke with an index, and the
 * matching track is read from $items. The card has a fixed width and rounded corners, and holds a
 * square thumbnail, an optional downloaded badge, the title and the artist. Two callbacks are
 * remembered per track and handed to the card; the second also captures $tracks alongside the
 * track. The tree is a Column node holding a Box node and two text rows, and every start call is
 * closed by its end call in reverse order.
 */
package io.github.zenvevio.cloudstream.ui;

import androidx.compose.foundation.BackgroundKt;
import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.AspectRatioKt;
import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.foundation.layout.BoxScope;
import androidx.compose.foundation.layout.BoxScopeInstance;
import androidx.compose.foundation.layout.ColumnKt;
import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.foundation.layout.ColumnScopeInstance;
import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.foundation.shape.RoundedCornerShape;
import androidx.compose.foundation.shape.RoundedCornerShapeKt;
import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.DownloadDoneKt;
import androidx.compose.material3.IconKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.runtime.Applier;
import androidx.compose.runtime.ComposablesKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.CompositionLocalMap;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.ComposedModifierKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.draw.ClipKt;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.graphics.Shape;
import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.node.ComposeUiNode;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.style.TextOverflow;
import androidx.compose.ui.unit.Dp;

import io.github.zenvevio.cloudstream.Music;
import io.github.zenvevio.cloudstream.MusicLibrary;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;

/** Item content of the shelf row: a card with the track's thumbnail, title and artist. */
public final class ShelfItemContent implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    /**
     * The list the lazy layout indexes into; the index passed to invoke must be within its bounds,
     * or get throws.
     */
    final List<Music.Track> $items;
    /**
     * Read only by the second remembered callback; passing a different list instance makes that
     * callback be rebuilt, because the remember check compares by instance.
     */
    final List<Music.Track> $tracks;
    /**
     * Card width in dp, applied through a width modifier, so every card has the same width
     * whatever the title length.
     */
    final float $width;

    /**
     * The argument order is items, width, tracks, which differs from the field order, so callers
     * pass the rendered list first and the callback list last.
     */
    public ShelfItemContent(List<Music.Track> list, float f, List<Music.Track> list2) {
        this.$items = list;
        this.$width = f;
        this.$tracks = list2;
    }

    @Override
    public Unit invoke(LazyItemScope lazyItemScope, Integer num, Composer composer, Integer num2) {
        // Unboxes the index and the change flags and delegates to the primitive overload,
        // returning Unit to satisfy Function4.
        invoke(lazyItemScope, num.intValue(), composer, num2.intValue());
        return Unit.INSTANCE;
    }

    /**
     * Composes the item at index i. The bits of i2 under mask 6 describe the scope argument and
     * those under mask 48 describe the index; when a group is unset, the composer is asked
     * directly.
     */
    public final void invoke(LazyItemScope items, int i, Composer composer, int i2) {
        int i3;
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        if ((i2 & 6) == 0) {
            // 4 means the scope changed and 2 means it is unchanged.
            i3 = i2 | (composer.changed(items) ? 4 : 2);
        } else {
            i3 = i2;
        }
        if ((i2 & 48) == 0) {
            // The index works the same way: 32 means changed and 16 means same. For example, an
            // unchanged scope and index give i3 = 2 | 16 = 18, plus any bits the caller set.
            i3 |= composer.changed(i) ? 32 : 16;
        }
        // Masking with 147 keeps bits 1, 2, 16 and 128. The body can be skipped only when the
        // result is exactly 146, meaning unchanged inputs, bit 128 set and bit 1 clear; control
        // then jumps to skipToGroupEnd.
        if (composer.shouldExecute((i3 & 147) != 146, i3 & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, i3, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // t is final because both remembered callbacks capture it.
            final Music.Track t = (Music.Track) this.$items.get(i);
            // Wraps the item body in its own group, so the slots written below line up for each
            // item.
            composer.startReplaceGroup(-1514776818);
            ComposerKt.sourceInformation(composer, "CN(t)*483@30183L52,483@30237L25,483@30113L942:MusicScreen.kt#qf3twr");
            Modifier mWidth = SizeKt.width_3ABfNKs((Modifier) Modifier.Companion_3, this.$width);
            RoundedCornerShape roundedCornerShape = RoundedCornerShapeKt.RoundedCornerShape_0680j_4(Dp.constructor_impl(8));
            ComposerKt.sourceInformationMarkerStart(composer, 1475158235, "CC(remember):MusicScreen.kt#9igjgp");
            // The play callback is cached across recompositions and rebuilt only when t is a
            // different instance or nothing is stored yet; otherwise the card would receive a new
            // lambda on every pass.
            boolean zChangedTrack = composer.changedInstance(t);
            Object objRememberedPlay = composer.rememberedValue();
            if (zChangedTrack || objRememberedPlay == Composer.Companion_3.getEmpty()) {
                objRememberedPlay = new MusicScreenKt$Shelf$2$1$1$2$1$1(t);
                composer.updateRememberedValue(objRememberedPlay);
            }
            Function0 function0RememberPlayTrackAction = (Function0) objRememberedPlay;
            ComposerKt.sourceInformationMarkerEnd(composer);
            ComposerKt.sourceInformationMarkerStart(composer, 1475159936, "CC(remember):MusicScreen.kt#9igjgp");
            // Rebuilt when either t or $tracks changes identity, so the callback never keeps an
            // old list.
            boolean zChanged = composer.changedInstance(t) | composer.changedInstance(this.$tracks);
            List<Music.Track> list = this.$tracks;
            Object objRememberedValue = composer.rememberedValue();
            if (zChanged || objRememberedValue == Composer.Companion_3.getEmpty()) {
                objRememberedValue = new MusicScreenKt$Shelf$2$1$1$2$2$1(t, list);
                composer.updateRememberedValue(objRememberedValue);
            }
            ComposerKt.sourceInformationMarkerEnd(composer);
            Modifier modifier = mWidth;
            // The card modifier combines the fixed width, an 8 dp rounded shape and both
            // callbacks. The thumbnail clip below uses the same 8 dp radius, so the image corners
            // match the card.
            Modifier modifierCard = ComponentsKt.card$default(modifier, roundedCornerShape, 0.0f, null, function0RememberPlayTrackAction, false, (Function0) objRememberedValue, 22, null);
            ComposerKt.sourceInformationMarkerStart(composer, 1341605231, "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo");
            Arrangement.Vertical top = Arrangement.INSTANCE.getTop();
            Alignment.Horizontal start = Alignment.Companion_3.getStart();
            // The Column stacks its children top to bottom and start-aligned: the image box, then
            // the title, then the artist.
            MeasurePolicy measurePolicyColumnMeasurePolicy = ColumnKt.columnMeasurePolicy(top, start, composer, 0);
            ComposerKt.sourceInformationMarkerStart(composer, -1159599143, "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh");
            // This key hash identifies this position in the composition and is written to the node
            // below.
            int iHashCode = Long.hashCode(ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0));
            CompositionLocalMap currentCompositionLocalMap = composer.getCurrentCompositionLocalMap();
            Modifier modifierMaterializeModifier = ComposedModifierKt.materializeModifier(composer, modifierCard);
            Function0<ComposeUiNode> constructor = ComposeUiNode.Companion_3.getConstructor();
            ComposerKt.sourceInformationMarkerStart(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp");
            // A node can only be emitted into a layout tree; any other applier is reported before
            // a node is created.
            if (!(composer.getApplier() instanceof Applier)) {
                ComposablesKt.invalidApplier();
            }
            composer.startReusableNode();
            // On the first composition a new layout node is created; on recomposition the existing
            // node is reused and only updated.
            if (composer.getInserting()) {
                composer.createNode(constructor);
            } else {
                composer.useNode();
            }
            Composer columnUpdater = Updater.constructor_impl(composer);
            // The measure policy, composition locals and modifier go through set, which writes
            // only on insert or change. The key hash goes through init, which writes only when the
            // node is new.
            Updater.set_impl_2(columnUpdater, measurePolicyColumnMeasurePolicy, ComposeUiNode.Companion_3.getSetMeasurePolicy());
            Updater.set_impl_2(columnUpdater, currentCompositionLocalMap, ComposeUiNode.Companion_3.getSetResolvedCompositionLocals());
            Updater.init_impl_2(columnUpdater, iHashCode, ComposeUiNode.Companion_3.getSetCompositeKeyHash());
            Updater.reconcile_impl(columnUpdater, ComposeUiNode.Companion_3.getApplyOnDeactivatedNodeAssertion());
            Updater.set_impl_2(columnUpdater, modifierMaterializeModifier, ComposeUiNode.Companion_3.getSetModifier());
            ComposerKt.sourceInformationMarkerStart(composer, 2093002350, "C89@4557L9:Column.kt#2w3rfo");
            ColumnScope columnScope = (ColumnScope) ColumnScopeInstance.INSTANCE;
            ComposerKt.sourceInformationMarkerStart(composer, -1168733053, "C484@30286L433,489@30776L10,489@30740L147,490@30945L10,490@30908L129:MusicScreen.kt#qf3twr");
            ComposerKt.sourceInformationMarkerStart(composer, 1042775818, "CC(Box)N(modifier,contentAlignment,propagateMinConstraints,content)71@3424L131:Box.kt#2w3rfo");
            Modifier companion2 = (Modifier) Modifier.Companion_3;
            // The Box is aligned top-start and does not pass minimum constraints on. The thumbnail
            // fills it, and the badge overrides the alignment with align.
            MeasurePolicy measurePolicyMaybeCachedBoxMeasurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion_3.getTopStart(), false);
            ComposerKt.sourceInformationMarkerStart(composer, -1159599143, "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh");
            int iHashCode2 = Long.hashCode(ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0));
            CompositionLocalMap currentCompositionLocalMap2 = composer.getCurrentCompositionLocalMap();
            Modifier modifierMaterializeModifier2 = ComposedModifierKt.materializeModifier(composer, companion2);
            Function0<ComposeUiNode> constructor2 = ComposeUiNode.Companion_3.getConstructor();
            ComposerKt.sourceInformationMarkerStart(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp");
            if (!(composer.getApplier() instanceof Applier)) {
                ComposablesKt.invalidApplier();
            }
            composer.startReusableNode();
            if (composer.getInserting()) {
                composer.createNode(constructor2);
            } else {
                composer.useNode();
            }
            Composer boxUpdater = Updater.constructor_impl(composer);
            Updater.set_impl_2(boxUpdater, measurePolicyMaybeCachedBoxMeasurePolicy, ComposeUiNode.Companion_3.getSetMeasurePolicy());
            Updater.set_impl_2(boxUpdater, currentCompositionLocalMap2, ComposeUiNode.Companion_3.getSetResolvedCompositionLocals());
            Updater.init_impl_2(boxUpdater, iHashCode2, ComposeUiNode.Companion_3.getSetCompositeKeyHash());
            Updater.reconcile_impl(boxUpdater, ComposeUiNode.Companion_3.getApplyOnDeactivatedNodeAssertion());
            Updater.set_impl_2(boxUpdater, modifierMaterializeModifier2, ComposeUiNode.Companion_3.getSetModifier());
            ComposerKt.sourceInformationMarkerStart(composer, 1833054614, "C72@3469L9:Box.kt#2w3rfo");
            BoxScope boxScope = (BoxScope) BoxScopeInstance.INSTANCE;
            ComposerKt.sourceInformationMarkerStart(composer, -1114782661, "C485@30316L93:MusicScreen.kt#qf3twr");
            // The thumbnail fills the column width with aspect ratio 1.0, so a card 120 dp wide
            // shows a 120 x 120 dp image, clipped to 8 dp corners.
            ComponentsKt.NetImage(t.getThumbnail(), ClipKt.clip(AspectRatioKt.aspectRatio$default(SizeKt.fillMaxWidth$default(companion2, 0.0f, 1, null), 1.0f, false, 2, null), (Shape) RoundedCornerShapeKt.RoundedCornerShape_0680j_4(Dp.constructor_impl(8))), null, null, null, false, null, composer, 0, 124);
            // The badge appears only for tracks the library reports as downloaded. Each branch
            // uses its own replace-group key, so when the state flips one group replaces the other
            // instead of slots being misread.
            if (MusicLibrary.INSTANCE.isDownloaded(t)) {
                composer.startReplaceGroup(-1114636590);
                ComposerKt.sourceInformation(composer, "486@30468L229");
                // The modifier order sets the badge geometry: aligned bottom-end, a 6 dp outer
                // inset, a black circle at 60% alpha, 3 dp inner padding and a 16 dp white icon.
                // That gives a 22 dp circle (16 + 3 + 3) set 6 dp in from the corner, with no
                // content description.
                IconKt.Icon_ww6aTOc(DownloadDoneKt.getDownloadDone(Icons.Filled.INSTANCE), (String) null, SizeKt.size_3ABfNKs(PaddingKt.padding_3ABfNKs(BackgroundKt.background_bw27NRU(PaddingKt.padding_3ABfNKs(boxScope.align(companion2, Alignment.Companion_3.getBottomEnd()), Dp.constructor_impl(6)), Color.copy_wmQWz5c$default(Color.Companion.getBlack_0d7_KjU(), 0.6f, 0.0f, 0.0f, 0.0f, 14, null), (Shape) RoundedCornerShapeKt.getCircleShape()), Dp.constructor_impl(3)), Dp.constructor_impl(16)), Color.Companion.getWhite_0d7_KjU(), composer, 3120, 0);
                composer.endReplaceGroup();
            } else {
                composer.startReplaceGroup(-1114416521);
                // Empty group for tracks that are not downloaded, keeping the group structure
                // balanced.
                composer.endReplaceGroup();
            }
            ComposerKt.sourceInformationMarkerEnd(composer);
            ComposerKt.sourceInformationMarkerEnd(composer);
            // Closes the Box node; the marker ends around it unwind the Box and Layout markers
            // opened above, in reverse order.
            composer.endNode();
            ComposerKt.sourceInformationMarkerEnd(composer);
            ComposerKt.sourceInformationMarkerEnd(composer);
            ComposerKt.sourceInformationMarkerEnd(composer);
            String title = t.getTitle();
            TextStyle textStyleTitleSmall = MaterialTheme.INSTANCE.getTypography(composer, 6).getTitleSmall();
            int ellipsis = TextOverflow.Companion.getEllipsis_gIe3tQ8();
            // Default mask 13 (1 + 4 + 8) leaves start, end and bottom at zero, so only an 8 dp
            // top gap separates the title from the image.
            Modifier modifier2 = PaddingKt.padding_qDBjuR0$default(companion2, 0.0f, Dp.constructor_impl(8), 0.0f, 0.0f, 13, null);
            // The title uses the theme's titleSmall style and ends overflowing text with an
            // ellipsis.
            AppTextKt.Text__4IGK_g(title, modifier2, 0L, 0L, null, null, null, 0L, null, null, 0L, ellipsis, false, 2, 0, null, textStyleTitleSmall, composer, 48, 3120, 55292);
            String artist = t.getArtist();
            TextStyle textStyleBodySmall = MaterialTheme.INSTANCE.getTypography(composer, 6).getBodySmall();
            // The artist uses bodySmall in the palette's muted colour, with no modifier and an
            // ellipsis, so it sits directly under the title.
            AppTextKt.Text__4IGK_g(artist, null, Palette.INSTANCE.getMuted_0d7_KjU(), 0L, null, null, null, 0L, null, null, 0L, TextOverflow.Companion.getEllipsis_gIe3tQ8(), false, 1, 0, null, textStyleBodySmall, composer, 0, 3120, 55290);
            ComposerKt.sourceInformationMarkerEnd(composer);
            ComposerKt.sourceInformationMarkerEnd(composer);
            // Closes the Column node; the replace group opened for this item is then ended after
            // the matching marker ends.
            composer.endNode();
            ComposerKt.sourceInformationMarkerEnd(composer);
            ComposerKt.sourceInformationMarkerEnd(composer);
            ComposerKt.sourceInformationMarkerEnd(composer);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
                return;
            }
            return;
        }
        // Reached when the inputs are unchanged: the card composed earlier is kept as it is.
        composer.skipToGroupEnd();
    }
}
