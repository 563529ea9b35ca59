/*
 * Click handler that selects one match by storing it as the state's open match.
 */
package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.Sports

internal class OpenMatchAction(private val state: SportsState, private val match: Sports.Match) : () -> Unit {
    override fun invoke() { state.openMatch = match }
}
