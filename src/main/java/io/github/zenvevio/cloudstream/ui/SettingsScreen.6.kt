package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.Settings
import io.github.zenvevio.cloudstream.player.PlayerSource

// Getters and setters for the remembered states of PlayerSection.
private fun PlayerSection_lambda_1(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    // Reads the current value of a remembered Boolean state; reading `value` inside composition
    // subscribes the caller, so it recomposes when the state changes.
    return state.value
}

/**
 * Writes a remembered Boolean state; Compose schedules a recomposition of every reader of that
 * state, which is how a switch redraws after a tap.
 */
private fun PlayerSection_lambda_2(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun PlayerSection_lambda_7(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

private fun PlayerSection_lambda_8(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * String states such as this one have only a getter here; their writes go through the combined
 * handlers below, which also persist the value.
 */
private fun PlayerSection_lambda_10_1(state: androidx.compose.runtime.MutableState<String>): String {
    return state.value
}

/**
 * Handles a choice for one player source: it first passes the chosen string and the state to
 * PlayerSection_lambda_10_2, then stores it in Settings keyed by `source.key`, so each source
 * keeps its own engine choice.
 */
private fun PlayerSection_lambda_10_6_0(source: PlayerSource, state: androidx.compose.runtime.MutableState<String>, it: String): kotlin.Unit {
    PlayerSection_lambda_10_2(state, it)
    Settings.setEngineFor(source.key, it)
    return kotlin.Unit
}

/**
 * Int state getter; each Int getter is paired with the setter that follows it, and both act only
 * on the state object they are given.
 */
private fun PlayerSection_lambda_12(state: androidx.compose.runtime.MutableState<Int>): Int {
    return state.value
}

private fun PlayerSection_lambda_13(state: androidx.compose.runtime.MutableState<Int>, value: Int) {
    state.value = value
}

private fun PlayerSection_lambda_18(state: androidx.compose.runtime.MutableState<Int>): Int {
    return state.value
}

private fun PlayerSection_lambda_19(state: androidx.compose.runtime.MutableState<Int>, value: Int) {
    state.value = value
}

private fun PlayerSection_lambda_24(state: androidx.compose.runtime.MutableState<Int>): Int {
    return state.value
}

private fun PlayerSection_lambda_25(state: androidx.compose.runtime.MutableState<Int>, value: Int) {
    state.value = value
}

private fun PlayerSection_lambda_30(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

private fun PlayerSection_lambda_31(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun PlayerSection_lambda_34(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

private fun PlayerSection_lambda_35(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun PlayerSection_lambda_38(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

private fun PlayerSection_lambda_39(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun PlayerSection_lambda_42(state: androidx.compose.runtime.MutableState<Int>): Int {
    return state.value
}

private fun PlayerSection_lambda_43(state: androidx.compose.runtime.MutableState<Int>, value: Int) {
    state.value = value
}

private fun PlayerSection_lambda_48(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

private fun PlayerSection_lambda_49(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun PlayerSection_lambda_53(state: androidx.compose.runtime.MutableState<String>): String {
    return state.value
}

private fun PlayerSection_lambda_59(state: androidx.compose.runtime.MutableState<Int>): Int {
    return state.value
}

private fun PlayerSection_lambda_60(state: androidx.compose.runtime.MutableState<Int>, value: Int) {
    state.value = value
}

private fun PlayerSection_lambda_65(state: androidx.compose.runtime.MutableState<String>): String {
    return state.value
}

private fun PlayerSection_lambda_70(state: androidx.compose.runtime.MutableState<String>): String {
    return state.value
}

private fun PlayerSection_lambda_75(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

private fun PlayerSection_lambda_76(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun PlayerSection_lambda_79(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

private fun PlayerSection_lambda_80(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun PlayerSection_lambda_83(state: androidx.compose.runtime.MutableState<Int>): Int {
    return state.value
}

private fun PlayerSection_lambda_84(state: androidx.compose.runtime.MutableState<Int>, value: Int) {
    state.value = value
}

/**
 * Handles a tap on one strength level: it puts `level` into the remembered Int state through
 * PlayerSection_lambda_84 so the UI updates, then saves the same value with
 * `Settings.setLevelStrength`; for level 2 both the state and the setting end up as 2.
 */
private fun PlayerSection_lambda_85_0_0_0(level: Int, state: androidx.compose.runtime.MutableState<Int>): kotlin.Unit {
    PlayerSection_lambda_84(state, level)
    Settings.setLevelStrength(level)
    return kotlin.Unit
}

private fun PlayerSection_lambda_87(state: androidx.compose.runtime.MutableState<String>): String {
    return state.value
}

private fun PlayerSection_lambda_93(state: androidx.compose.runtime.MutableState<String>): String {
    return state.value
}

@Composable
fun MusicSettings() {
    Heading("Charts")
    MusicChoices()
    Heading("Playing")
    // `remember` reads `Settings.musicBackground` only the first time this composable enters
    // composition; after that the switch shows the remembered state, not a fresh read of Settings.
    val background = remember { mutableStateOf(Settings.musicBackground) }
    SwitchRow(
        title = "Play in the background",
        description = "Music keeps playing after you leave Music (it always does with the screen off). Its notification controls it.",
        checked = background.value,
    ) { v ->
        background.value = v
        // Both writes are needed: the state write makes the switch redraw, and the Settings write
        // keeps the choice once this screen is left and `remember` starts over.
        Settings.musicBackground = v
    }
    // Same pattern as the background switch, seeded once from `Settings.musicHighQuality`.
    val quality = remember { mutableStateOf(Settings.musicHighQuality) }
    SwitchRow(
        title = "High quality",
        description = "The best sound YouTube has. Off: up to 160 kbps, less data.",
        checked = quality.value,
    ) { v ->
        quality.value = v
        Settings.musicHighQuality = v
    }
    PillButton(
        "Run the setup again",
        null,
        Modifier.padding(top = 10.dp),
        false,
        true,
    ) {
        // The setup flag is cleared before navigating, so the Music tab sees `musicSetupDone` as
        // false when it is selected.
        Settings.musicSetupDone = false
        Nav.select(Tab.MUSIC)
    }
}
