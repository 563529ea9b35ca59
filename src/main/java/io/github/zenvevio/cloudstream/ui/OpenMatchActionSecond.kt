/*
 * Click handler that, like OpenMatchAction, stores its match as the state's open match.
 */
package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.Sports

internal class OpenMatchActionSecond(private val state: SportsState, private val match: Sports.Match) : () -> Unit {
    override fun invoke() { state.openMatch = match }
}
