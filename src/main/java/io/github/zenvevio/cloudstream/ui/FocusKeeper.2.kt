/*
 * Connects Compose focus handling to the shared FocusKeeper object. FocusKeeperRoot gives it
 * lambdas for input mode and window focus, reports key presses and root focus, and turns Back into
 * dispatcher calls. Nav areas and overlays publish their Area through LocalFocusArea, and
 * remoteStop items register with whichever Area is current where they compose. The onEnter and
 * onExit focus properties cancel moves that would cross area, overlay or row boundaries.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.focusGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalWindowInfo

/**
 * The focus area the surrounding content belongs to: the page,
 * unless a nav area or an overlay provides its own.
 */
val LocalFocusArea: ProvidableCompositionLocal<FocusKeeper.Area> =
    staticCompositionLocalOf { FocusKeeper.PAGE }

/**
 * NavArea's entry limits apply only to these four directions, so Next and Previous can still enter
 * any nav area.
 */
private val arrows = setOf(
    FocusDirection.Left,
    FocusDirection.Right,
    FocusDirection.Up,
    FocusDirection.Down,
)

/**
 * Adding Next and Previous means an overlay also stops tab-order moves from leaving it.
 */
private val moves = arrows + setOf(FocusDirection.Next, FocusDirection.Previous)

/**
 * Wraps the whole screen: tells FocusKeeper whether keys drive focus and whether
 * the window is in front, tracks root focus, and turns a full back press
 * (down then up) into a dispatcher back.
 */
@Composable
fun FocusKeeperRoot(modifier: Modifier = Modifier, content: @Composable (Modifier) -> Unit) {
    val inputModeManager = LocalInputModeManager.current
    val windowInfo = LocalWindowInfo.current
    DisposableEffect(Unit) {
        // If isTv() throws, the device is treated as not a TV.
        val tv = runCatching { isTv() }.getOrDefault(false)
        // Lambdas are stored rather than values, so each call reads the current input mode and
        // window focus. The effect is keyed on Unit and its dispose does nothing, so the lambdas
        // from the first composition stay set.
        FocusKeeper.active = { tv || inputModeManager.inputMode == InputMode.Keyboard }
        FocusKeeper.windowFocused = { windowInfo.isWindowFocused }
        onDispose { }
    }
    val inFront = windowInfo.isWindowFocused
    // Relaunches on every change of window focus and reports the new state.
    LaunchedEffect(inFront) { FocusKeeper.windowFocusChanged(inFront) }
    val dispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    var backDown by remember { mutableStateOf(false) }
    content(
        modifier
            .onFocusChanged { FocusKeeper.rootHasFocus = it.hasFocus }
            .onPreviewKeyEvent { e ->
                if (e.key == Key.Back && dispatcher != null) {
                    // Back fires only on a KeyUp that follows a KeyDown seen here, so a lone
                    // key-up does nothing.
                    when (e.type) {
                        KeyEventType.KeyDown -> backDown = true
                        KeyEventType.KeyUp -> if (backDown) {
                            backDown = false
                            dispatcher.onBackPressed()
                        }
                    }
                    // When a dispatcher exists, every Back event is consumed here and content
                    // never sees it. With no dispatcher, Back falls through to the key-press
                    // report below.
                    return@onPreviewKeyEvent true
                }
                // Returning false lets the key keep travelling to the focused content.
                if (e.type == KeyEventType.KeyDown) FocusKeeper.keyPressed()
                false
            }
    )
}

/**
 * A navigation region. Arrow moves may only enter it from the given directions,
 * unless focus currently sits in another nav area.
 */
@Composable
fun NavArea(
    name: String,
    from: List<FocusDirection>,
    modifier: Modifier = Modifier,
    content: @Composable (Modifier) -> Unit,
) {
    // Keyed on name, so a new name gives a new Area object.
    val area = remember(name) { FocusKeeper.Area(name, true) }
    val fromSet = remember(from) { from.toSet() }
    CompositionLocalProvider(LocalFocusArea provides area) {
        content(
            modifier
                .focusProperties {
                    onEnter = {
                        if (requestedFocusDirection in arrows && requestedFocusDirection !in fromSet) {
                            // With from = [Up], an Up arrow enters and Left is cancelled, unless
                            // focus already sits in a nav area. If FocusKeeper.current is null,
                            // the check is true and the move is cancelled.
                            if (FocusKeeper.current?.area?.nav != true) cancelFocusChange()
                        }
                    }
                }
                .focusGroup()
        )
    }
}

/**
 * An overlay area that keeps directional focus moves from leaving it
 * while it is shown.
 */
@Composable
fun FocusOverlay(name: String, content: @Composable (Modifier) -> Unit) {
    // Not keyed, so a changed name keeps the first Area.
    val area = remember { FocusKeeper.Area(name, overlay = true) }
    // Every open is paired with a close when the overlay leaves composition.
    DisposableEffect(area) {
        FocusKeeper.overlayOpened(area)
        onDispose { FocusKeeper.overlayClosed(area) }
    }
    CompositionLocalProvider(LocalFocusArea provides area) {
        content(
            Modifier
                .focusProperties {
                    // Directions outside moves are not cancelled here.
                    onExit = { if (requestedFocusDirection in moves) cancelFocusChange() }
                }
                .focusGroup()
        )
    }
}

/** Keeps focus from leaving a row to the right. */
fun Modifier.stopAtRowEnd(): Modifier =
    focusProperties {
        // Only Right is stopped; Left, Up and Down leave the row normally.
        onExit = { if (requestedFocusDirection == FocusDirection.Right) cancelFocusChange() }
    }.focusGroup()

/**
 * The fallback catches the focus when nothing else holds it.
 */
fun Modifier.focusFallback(): Modifier =
    onFocusChanged { FocusKeeper.fallbackFocused = it.isFocused }

fun Modifier.watchDetach(item: FocusKeeper.Item): Modifier =
    then(DetachWatchElement(item))

/** Back moves focus to the header once the returned modifier's content has held focus. */
@Composable
fun backToHeader(header: FocusRequester): Modifier = backToHeaderPair(header).first

/**
 * First modifier arms the back handler when its content gains focus, second disarms it.
 * Back then requests focus on the header, or navigates back if that fails.
 */
@Composable
fun backToHeaderPair(header: FocusRequester): Pair<Modifier, Modifier> {
    // Starts disarmed, so Back goes elsewhere until the content has held focus.
    var armed by remember { mutableStateOf(false) }
    BackHandler(armed) {
        // Disarming first means a later Back is not caught again unless focus returns.
        armed = false
        // A throwing focus request counts as failure and falls back to Nav.back().
        if (runCatching { header.requestFocus() }.isFailure) Nav.back()
    }
    // hasFocus also covers focused descendants. Only gaining focus changes armed; losing it leaves
    // the value as it was.
    return Modifier.onFocusChanged { if (it.hasFocus) armed = true } to
        Modifier.onFocusChanged { if (it.hasFocus) armed = false }
}

/**
 * Registers a focusable item with FocusKeeper while it is in composition and
 * reports its placement and focus changes.
 */
fun Modifier.remoteStop(): Modifier = composed {
    val f = remember { FocusRequester() }
    val area = LocalFocusArea.current
    // Keyed on area: when the area changes, the effect unregisters the old item and registers the
    // new one, while the same FocusRequester is kept.
    val item = remember(area) { FocusKeeper.Item(f, area) }
    DisposableEffect(item) { FocusKeeper.register(item); onDispose { FocusKeeper.unregister(item) } }
    // Focus is reported true when the item or any descendant holds it.
    watchDetach(item)
        .then(Modifier.onPlaced { FocusKeeper.placed(item, it) })
        .focusRequester(f)
        .onFocusChanged { FocusKeeper.focusChanged(item, it.isFocused || it.hasFocus) }
}
