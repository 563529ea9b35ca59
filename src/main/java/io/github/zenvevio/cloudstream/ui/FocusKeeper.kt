/*
 * Tracks which registered Compose target holds D-pad focus and, after a loss, schedules one
 * debounced restore on the main looper that returns focus to a closed overlay's opener or to the
 * nearest target by weighted distance. The focus callbacks (register, placed, focusChanged,
 * detaching, unregister, overlayOpened/overlayClosed) all feed one shared state: the current item,
 * its last known bounds, the anchors frozen at loss time and the overlay stack. tryFocus raises a
 * restoring flag so focusChanged can tell a programmatic success from a spontaneous move. A
 * separate place memory saves bounds per page name and polls for a match on return, and restore
 * stands aside while that is pending. All of this lives in a singleton, so reset is the only way
 * to drop it.
 */
package io.github.zenvevio.cloudstream.ui

import android.os.Handler
import android.os.Looper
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
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalWindowInfo
import kotlin.math.abs

/**
 * Keeps keyboard/D-pad focus on the page's registered targets.
 *
 * Each [Item] registers its requester together with the [Area] it lives in. When the focused item
 * loses focus or leaves the tree, a debounced [restore] moves focus back: to the opener of a closed
 * overlay if it is still alive, otherwise to the nearest item by bounds. Overlays stack, and
 * [leaving]/[returning] remember and restore the position on a page.
 */
object FocusKeeper {
    /** A focus area: a name plus its nav/overlay role. */
    class Area(val name: String, val nav: Boolean = false, val overlay: Boolean = false) {
        /**
         * Set by overlayOpened and read by restore after this overlay closes; openerBounds is the
         * fallback anchor when the opener item is gone or refuses focus.
         */
        internal var opener: Item? = null
        internal var openerBounds: Rect? = null
        override fun toString() = name
    }

    /** One registered target in the tree. */
    class Item(val requester: FocusRequester, val area: Area) {
        /**
         * True from register until unregister; restore, moveLine and tryReturn-adjacent paths skip
         * items where it is false.
         */
        internal var alive = false
        /**
         * Written only by focusChanged; tryFocus reads it right after requestFocus to judge
         * whether the request succeeded.
         */
        internal var focused = false
        internal var coords: LayoutCoordinates? = null

        /** Bounds in the root coordinate space, or null when detached or empty. */
        fun bounds(): Rect? {
            // An unattached node, any exception from boundsInRoot, or a zero-width or zero-height
            // rect all give null, so callers treat such items as unplaceable and drop them from
            // candidate lists.
            val c = coords?.takeIf { it.isAttached } ?: return null
            val r = runCatching { c.boundsInRoot() }.getOrNull() ?: return null
            return r.takeIf { it.width > 0f && it.height > 0f }
        }

        override fun toString() = "Item($area)"
    }

    val PAGE = Area("page")
    /**
     * Insertion order is kept, so when minBy or minWith sees equal scores the earliest registered
     * item wins; registering the same item twice adds it only once.
     */
    private val items = LinkedHashSet<Item>()
    /**
     * A stack: the last element is the top overlay, which restore and arrowWithoutSelection use as
     * the only candidate pool.
     */
    private val overlays = ArrayList<Area>()
    /**
     * True only for the duration of tryFocus.
     */
    private var restoring = false
    /**
     * unregister does not clear this, so it can point to a dead item; readers check alive where it
     * matters.
     */
    var current: Item? = null
        private set
    /**
     * Refreshed only when bounds are non-null, so a detached item keeps its last known position as
     * the anchor.
     */
    private var currentBounds: Rect? = null
    private var returnTo: Area? = null // last closed overlay — prioritizes its opener
    private var justLost = false // a focus loss was just registered and not re-acquired yet
    private var lostBounds: Rect? = null // current's bounds at loss time — the restore anchor
    private var lostArea: Area? = null // the area that just lost focus — its peers are preferred
    private var autoPicked: Item? = null // a target that took focus right after a loss

    /** Something under the root holds focus right now. */
    internal var rootHasFocus = false

    /** Focus under the root rests on a fallback rather than on a registered target. */
    internal var fallbackFocused = false

    /**
     * Hooks supplied by the host; with the default, restore and tryReturn do nothing until active
     * is replaced.
     */
    internal var active: () -> Boolean = { false }
    internal var windowFocused: () -> Boolean = { true }

    var paused = false
    private var waiting = false

    /** Delay before a restore runs, so a tree swap can settle. */
    internal var settle = 150L

    private val handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * One shared Runnable instance, so removeCallbacks in lost() cancels the previously scheduled
     * restore.
     */
    private val restoreLater = Runnable { restore() }

    private fun markLost() {
        // Anchors are captured only on the first loss of a burst; detaching followed by unregister
        // for the same item does not overwrite them with later state.
        if (!justLost) {
            // Capture restore anchors at the loss moment.
            lostBounds = currentBounds
            lostArea = current?.area
            autoPicked = null
        }
        justLost = true
        // After the synchronous focus-event cascade of this step is over,
        // a fresh acquisition clears the blocked state.
        handler.post { justLost = false }
    }

    internal fun register(item: Item) {
        item.alive = true
        items.add(item)
    }

    /**
     * An item is leaving the tree. Its `onFocusChanged(false)` may come too late — check current
     * ahead of time.
     */
    internal fun detaching(item: Item) {
        // Both this and unregister may fire for the same item; the second markLost keeps the
        // anchors because justLost is still set.
        if (item === current) {
            markLost()
            lost()
        }
    }

    internal fun unregister(item: Item) {
        // current is read before the state mutation.
        val wasCurrent = item === current
        item.alive = false
        item.focused = false
        items.remove(item)
        if (wasCurrent) {
            markLost()
            lost()
        }
    }

    internal fun focusChanged(item: Item, focused: Boolean) {
        item.focused = focused
        // During tryFocus, the focus-off event of the previously focused item also lands here and
        // returns early, so the move a restore makes never schedules another restore.
        if (restoring) {
            // Restore success: the target took focus — the chain is done.
            if (focused) {
                current = item
                currentBounds = item.bounds() ?: currentBounds
                justLost = false
                autoPicked = null
                lostBounds = null
                lostArea = null
                returnTo = null
            }
            return
        }
        if (focused) {
            // Focus was just lost and another item took it on its own: remember it as auto-picked,
            // the pending restore decides whether it stays.
            if (justLost) {
                // currentBounds and the loss anchors are left untouched, so the pending restore
                // still measures from the lost position and may move focus away from this item.
                autoPicked = item
                current = item
                return
            }
            current = item
            currentBounds = item.bounds() ?: currentBounds
            returnTo = null
            // A real acquisition makes a restore deferred for an unfocused window unnecessary.
            waiting = false
            autoPicked = null
            lostBounds = null
            lostArea = null
        } else if (item === current) {
            // Loss: freeze the restore anchor on the last known position right away.
            lostBounds = currentBounds
            lostArea = item.area
            lost()
        }
    }

    internal fun placed(item: Item, coords: LayoutCoordinates) {
        item.coords = coords
        // Refreshing on every placement keeps the anchor current while the focused item scrolls.
        if (item === current && item.focused) item.bounds()?.let { currentBounds = it }
    }

    internal fun overlayOpened(area: Area) {
        // An overlay opened from another overlay inherits that overlay's opener.
        val cur = current
        // Example: an item in overlay A opens overlay B, so cur.area is A and B copies A's opener;
        // closing B then returns focus to the page item that opened A. The returnTo branch covers
        // A closing and B opening in the same step.
        val prev = returnTo?.takeIf { justLost && it.overlay }
            ?: cur?.takeIf { it.area.overlay && it.area !== area }?.area
        if (prev != null) {
            area.opener = prev.opener
            area.openerBounds = prev.openerBounds
        } else if (justLost && cur === autoPicked) {
            // Focus was auto-picked after a loss: no opener, only the lost position.
            area.opener = null
            area.openerBounds = lostBounds
        } else {
            area.opener = cur
            area.openerBounds = currentBounds
        }
        overlays.add(area)
    }

    internal fun overlayClosed(area: Area) {
        overlays.remove(area)
        // Marks the closed overlay so the next restore tries its opener first.
        returnTo = area
        markLost()
        lost()
    }

    /** The window regained focus: run a restore that was put off while it was unfocused. */
    internal fun windowFocusChanged(focused: Boolean) {
        // waiting is set only when restore found the window unfocused, so regaining focus without
        // a deferred restore does nothing.
        if (focused && waiting) lost()
    }

    private fun lost() {
        handler.removeCallbacks(restoreLater)
        // Debounce: several losses within settle milliseconds collapse into one restore.
        handler.postDelayed(restoreLater, settle)
    }

    internal fun restore() {
        if (!active() || paused) {
            // Cleared so that a later window focus gain does not revive this skipped restore.
            waiting = false
            return
        }
        // While a page return is pending (returnBounds != null), tryReturn owns focus.
        if (returnBounds != null) return
        if (!windowFocused()) {
            waiting = true
            return
        }
        waiting = false
        val opener = returnTo
        val cur = current
        // An auto-picked target that still holds focus does not count as a real acquisition.
        val lastArrow = autoPicked?.takeIf { it.alive && it.focused }
        // Focus lies on a live item that is not the auto-picked one: it stands.
        if (cur != null && cur.alive && cur.focused && cur !== lastArrow) {
            returnTo = null
            lostBounds = null
            return
        }
        // Something else under the root holds focus: leave it there.
        if (rootHasFocus && !fallbackFocused && lastArrow == null) {
            returnTo = null
            return
        }
        val top = overlays.lastOrNull()
        // The anchor taken at loss time wins; otherwise the last known position of current is
        // used.
        val bounds = lostBounds ?: currentBounds
        val from = lostArea ?: cur?.area ?: PAGE
        returnTo = null
        autoPicked = null
        lostBounds = null
        lostArea = null

        // On close: hand focus back to the opener; if it is gone or refuses focus,
        // take the nearest item to its position.
        if (opener != null && top == null) {
            val openerItem = opener.opener
            val restored = openerItem?.takeIf { it.alive }?.let { tryFocus(it) } ?: false
            if (restored) return
            val anchor = opener.openerBounds ?: bounds
            // Passing the opener's area means nav items join the pool only if the opener itself
            // sat in a nav area.
            val was = openerItem?.area ?: PAGE
            val target = nearest(anchor, pool(null, was)) ?: return
            tryFocus(target)
            return
        }

        // The nearest item in the top overlay, or on the page when no overlay is open.
        val target = nearest(bounds, pool(top, from)) ?: return
        tryFocus(target)
    }

    /** Up/Down focus movement between rows: among the page items whose horizontal center lies
     *  within [area], the nearest row down (up), then the item nearest horizontally.
     *  False if nothing lies in that direction. */
    fun moveLine(down: Boolean, area: Rect): Boolean {
        val cur = current?.takeIf { it.alive && it.focused } ?: return false
        val curBounds = cur.bounds() ?: return false
        // Only moves when the current item overlaps the given region.
        if (!area.overlaps(curBounds)) return false
        val levels = items
            .filter { it !== cur && it.alive && !it.area.overlay && !it.area.nav }
            .mapNotNull { it.bounds()?.let { b -> it to b } }
            .filter { (_, b) -> b.center.x in area.left..area.right }
            .filter { (_, b) -> if (down) b.top >= curBounds.bottom - 4f else b.bottom <= curBounds.top + 4f }
        // The closest row edge; items within 12px of it form the next row. Example moving down
        // with tops 210, 218 and 240: edge is 210, so the row holds the first two.
        val edge = if (down) levels.minOfOrNull { it.second.top } else levels.maxOfOrNull { it.second.bottom }
        val next = levels
            .filter { (_, b) -> if (down) b.top <= edge!! + 12f else b.bottom >= edge!! - 12f }
            .minByOrNull { (_, b) ->
                abs(b.center.x - curBounds.center.x).coerceAtMost(
                    abs(b.left - curBounds.left),
                )
            } ?: return false
        return tryFocus(next.first)
    }

    /** Focus entry point when focus stands outside the page (nav rail): the page item below the
     *  current one, nearest by weighted distance. */
    fun enterPage(): Boolean {
        // Unlike moveLine, current need not be alive or focused; any attached current supplies the
        // starting bounds.
        val curBounds = current?.bounds() ?: return false
        return items.asSequence()
            .filter { !it.area.overlay && !it.area.nav }
            .filter { it.alive }
            .mapNotNull { it.bounds()?.let { b -> it to b } }
            .filter { (_, b) -> b.top >= curBounds.bottom - 4 && b.height > 0f && b.width > 0f }
            // Vertical distance weighs three times the horizontal one.
            .minByOrNull { (_, b) ->
                val dx = b.center.x - curBounds.center.x
                // Example: an item 100px to the right and 20px below scores 100² + 60² = 13600.
                val dy = (b.top - curBounds.bottom) * 3f
                dx * dx + dy * dy
            }
            ?.let { tryFocus(it.first) }
            ?: false
    }

    private fun pool(top: Area?, from: Area): List<Item> = buildList {
        // With an overlay open, only that overlay's items qualify; otherwise page items, plus nav
        // items when coming from a nav area.
        if (top != null) {
            items.forEach { if (it.area === top) add(it) }
        } else {
            items.forEach {
                if (!it.area.overlay &&
                    (!it.area.nav || from.nav)
                ) {
                    add(it)
                }
            }
        }
    }

    private fun nearest(from: Rect?, pool: List<Item>): Item? {
        val withBounds = pool.mapNotNull { item -> item.bounds()?.let { item to it } }
        if (withBounds.isEmpty()) return null
        // With no anchor, the top-most item wins, ties broken by the left-most.
        if (from == null) return withBounds.minWith(compareBy({ it.second.top }, { it.second.left })).first
        val x = from.center.x
        val y = from.center.y
        fun score(b: Rect): Float {
            val dx = b.center.x - x
            // Vertical offset weighs 2.5 times: an item 40px away vertically scores like one 100px
            // away horizontally, 10000 each.
            val dy = (b.center.y - y) * 2.5f
            return dx * dx + dy * dy
        }
        return withBounds
            .minBy { score(it.second) }
            .first
    }

    // region Place memory: return to the last position on a page.

    private val places = HashMap<String, Rect>()
    private var returnBounds: Rect? = null
    val returning get() = returnBounds != null

    /** Remembers the current position for [place]; only focused page items count,
     *  otherwise the remembered position is cleared. */
    internal fun leaving(place: String) {
        // Only a focused, alive page item outside nav and overlays is saved; in every other case
        // the entry for this place is removed.
        current?.takeIf { it.alive && it.focused && !it.area.nav && !it.area.overlay }
            ?.bounds()
            ?.let { places[place] = it }
            ?: places.remove(place)
    }

    /** Starts a return: polls for a plausible target for up to ~1.6 s. */
    internal fun returning(place: String) {
        handler.removeCallbacks(returnLater)
        // Removed on read, so each saved position is used at most once.
        returnBounds = places.remove(place)
        returnTry = 0
        returnBounds?.let { handler.postDelayed(returnLater, returnDelays[0]) }
    }

    internal fun forgetPlaces() {
        places.clear()
        cancelReturn()
    }

    /**
     * Cumulative times since returning(); tryReturn posts the differences, giving waits of 120,
     * 180, 300, 400 and 600 ms.
     */
    private val returnDelays = longArrayOf(120L, 300L, 600L, 1000L, 1600L)
    private var returnTry = 0

    /** Any real key press cancels a pending return — user input wins over the routine. */
    internal fun keyPressed() {
        if (returnBounds != null) cancelReturn()
    }

    private fun cancelReturn() {
        returnBounds = null
        runCatching { handler.removeCallbacks(returnLater) }
    }

    private val returnLater = Runnable { tryReturn() }

    /** One return step: direct hit on the smallest item containing the remembered center,
     *  on the last try the nearest one by position — retried a few times while
     *  the page is still laying out. */
    private fun tryReturn() {
        val bounds = returnBounds ?: return
        if (!active()) {
            cancelReturn()
            return
        }
        val candidates = items.filter { !it.area.overlay && !it.area.nav }
            .mapNotNull { it.bounds()?.let { b -> it to b } }
        val center = bounds.center
        // The smallest containing item wins, so a card nested inside a larger container is picked
        // over the container.
        val hit = candidates.filter { (_, b) -> center in b }
            .minByOrNull { (_, b) -> b.width * b.height }
            ?.first
        // True on the fifth attempt, when returnTry is 4; only then is a nearest-by-position
        // fallback allowed.
        val last = returnTry >= returnDelays.size - 1
        val target = hit ?: if (last) nearest(bounds, candidates.map { it.first }) else null
        // With the window unfocused, a found target is not focused and polling continues until the
        // last attempt.
        if (target != null && windowFocused()) {
            returnBounds = null
            tryFocus(target)
            return
        }
        if (last) {
            returnBounds = null
            return
        }
        returnTry++
        handler.postDelayed(returnLater, returnDelays[returnTry] - returnDelays[returnTry - 1])
    }
    // endregion

    /** Arrow press while nothing under the root has focus: refocus the last item if it is still
     *  alive, otherwise the nearest one in the top overlay or on the page. */
    fun arrowWithoutSelection(): Boolean {
        // If something under the root already holds focus, the arrow is left to normal handling.
        if (!active() || rootHasFocus) return false
        current?.takeIf { it.alive }?.let { cur -> if (tryFocus(cur)) return true }
        val bounds = currentBounds
        val top = overlays.lastOrNull()
        val area = top ?: current?.area ?: PAGE
        return nearest(bounds, pool(top, area))?.let { tryFocus(it) } ?: false
    }

    /**
     * The flag routes every focus event raised by this request to the restoring branch of
     * focusChanged.
     */
    private fun tryFocus(item: Item): Boolean {
        restoring = true
        runCatching { item.requester.requestFocus() }
        restoring = false
        // True if the item is marked focused once requestFocus returns, whether because of this
        // request or because it already held focus.
        return item.focused
    }

    /**
     * Clears all state and pending callbacks but keeps settle and the active and windowFocused
     * hooks.
     */
    internal fun reset() {
        runCatching { handler.removeCallbacks(restoreLater) }
        items.clear()
        overlays.clear()
        current = null
        currentBounds = null
        returnTo = null
        rootHasFocus = false
        fallbackFocused = false
        paused = false
        waiting = false
        places.clear()
        returnBounds = null
        runCatching { handler.removeCallbacks(returnLater) }
        justLost = false
        autoPicked = null
        lostBounds = null
        lostArea = null
    }
}

/*
 * Connects Compose focus handling to the shared FocusKeeper object. FocusKeeperRoot gives it
 * lambdas for input mode and window focus, reports key presses and root focus, and turns Back into
 * dispatcher calls. Nav areas and overlays publish their Area through LocalFocusArea, and
 * remoteStop items register with whichever Area is current where they compose. The onEnter and
 * onExit focus properties cancel moves that would cross area, overlay or row boundaries.
 */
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
