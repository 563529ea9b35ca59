/*
 * Keeps app navigation as Compose state: the selected tab, a stack of screens pushed over it, and
 * the search fields. Opening and popping screens notify FocusKeeper under a tab-and-depth key, and
 * screen changes are logged with GlitchReport. Back first pops the stack. Next it restores a tab
 * and stack saved by a come-back search, then falls back to the Home tab, and it returns false
 * only when none of these applies.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.zenvevio.cloudstream.GlitchReport

/**
 * App navigation: the selected tab and an explicit stack of pushed
 * screens.
 */
internal object Nav {
    var tab by mutableStateOf(Tab.HOME)
    val stack = mutableStateListOf<Screen>()

    /** Text in the search field. */
    var searchQuery by mutableStateOf("")

    /** Query last submitted. */
    var searchSubmitted by mutableStateOf("")

    /** Restricts search to this provider while set; null searches
     *  everywhere. Cleared whenever the Search tab is selected. */
    var searchScope by mutableStateOf<String?>(null)

    /** Provider used as search scope by [searchHome]. */
    var homeProvider: String? = null

    /** Tab and stack a search with comeBack was made from, restored by
     *  [back]. Cleared whenever a tab is selected. */
    private var returnTo: Pair<Tab, List<Screen>>? = null

    /**
     * select clears searchScope when the Search tab is chosen, so the scope has to be set after
     * that call, not before.
     */
    fun searchHome() {
        select(Tab.SEARCH)
        searchScope = homeProvider
    }

    /** Runs a search for [text] on the Search tab; with [comeBack] Back
     *  returns to the current tab and stack. */
    fun search(text: String, comeBack: Boolean = false) {
        // The stack is copied before it is cleared, since clearing the live list would otherwise
        // empty the saved snapshot.
        val came = if (comeBack) tab to stack.toList() else null
        stack.clear()
        FocusKeeper.forgetPlaces()
        select(Tab.SEARCH)
        searchScope = null
        searchQuery = text
        searchSubmitted = text
        // This is assigned last because select, called above, clears returnTo.
        returnTo = came
    }

    val top: Screen? get() = stack.lastOrNull()

    /** Where the focus keepers file a screen: the tab and the stack
     *  depth. */
    private fun place(): String = "${tab.name}:${stack.size}"

    fun open(screen: Screen) {
        // Pushing the screen already on top is ignored, so repeated opens add no duplicate entry.
        if (stack.lastOrNull() == screen) return
        // Called before the push so the current depth's key is the one recorded, e.g. HOME:2 while
        // two screens are open.
        FocusKeeper.leaving(place())
        stack += screen
        GlitchReport.step("Opened ${GlitchReport.describe(screen)}")
    }

    /** Swaps the top screen for [screen]. */
    fun replace(screen: Screen) {
        // On an empty stack this only pushes.
        if (stack.isNotEmpty()) stack.removeAt(stack.size - 1)
        stack += screen
        GlitchReport.step("Opened ${GlitchReport.describe(screen)}")
    }

    /** Returns false once there is nothing left to pop. The place's
     *  keeper is re-armed after the pop. */
    fun back(): Boolean {
        if (stack.isNotEmpty()) {
            stack.removeAt(stack.size - 1)
            // place() is read after the pop, so popping from depth 3 on Home re-arms HOME:2.
            FocusKeeper.returning(place())
            GlitchReport.step("Back to ${GlitchReport.describe(top)}")
            return true
        }
        // Still on the Search tab: go back to where the search was made.
        returnTo?.takeIf { tab == Tab.SEARCH }?.let { (owner, held) ->
            returnTo = null
            tab = owner
            stack.addAll(held)
            FocusKeeper.returning(place())
            return true
        }
        // With the stack empty, any other tab falls back to Home; only an empty Home stack reports
        // false.
        if (tab != Tab.HOME) {
            tab = Tab.HOME
            return true
        }
        return false
    }

    fun select(tab: Tab) {
        returnTo = null
        if (tab == Tab.SEARCH) searchScope = null
        GlitchReport.step("Tab ${tab.label}")
        // Extensions and More open only through the profile guard.
        if (tab == Tab.EXTENSIONS || tab == Tab.MORE) {
            // Here the stack clear and the tab change run inside the block handed to
            // ProfileUi.guarded.
            ProfileUi.guarded { stack.clear(); FocusKeeper.forgetPlaces(); this.tab = tab }
        } else {
            stack.clear()
            FocusKeeper.forgetPlaces()
            this.tab = tab
        }
    }
}
