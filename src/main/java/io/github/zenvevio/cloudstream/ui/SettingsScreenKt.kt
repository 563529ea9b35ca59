/*
 * Each helper only reads the value out of a Compose MutableState that the caller passes in and
 * keeps, or writes a new value into it. The memory-mode handler runs in a fixed order: it updates
 * the shown state, then saves the mode through Settings, then calls memory.trim(true).
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.Memory
import io.github.zenvevio.cloudstream.Settings

// Small state readers and writers used by the appearance settings section.
private fun getAppearanceText9(state: MutableState<String>): String = state.value
// Stores the chosen memory mode, persists it and trims memory right away.
private fun appearanceMemoryChanged47(memory: Memory, state: MutableState<String>, value: String) { setAppearanceText43(state, value); Settings.setMemoryMode(value); memory.trim(true) }
/**
 * Returns whatever string the state holds right now, and an empty string comes back unchanged.
 */
private fun getAppearanceText49(state: MutableState<String>): String = state.value
private fun getAppearanceFlag1(state: MutableState<Boolean>): Boolean = state.value
private fun getAppearanceFlag15(state: MutableState<Boolean>): Boolean = state.value
private fun getAppearanceFlag22(state: MutableState<Boolean>): Boolean = state.value
private fun getAppearanceFlag26(state: MutableState<Boolean>): Boolean = state.value
private fun getAppearanceFlag30(state: MutableState<Boolean>): Boolean = state.value
private fun getAppearanceFlag34(state: MutableState<Boolean>): Boolean = state.value
private fun getAppearanceFlag38(state: MutableState<Boolean>): Boolean = state.value
private fun getAppearanceText42(state: MutableState<String>): String = state.value
/**
 * The return type allows null, but the value comes from a MutableState<Boolean>, so it is never
 * null.
 */
private fun getAppearanceFlag53(state: MutableState<Boolean>): Boolean? = state.value
private fun getAppearanceNumber59(state: MutableState<Int>): Int = state.value
/**
 * Each flag setter always assigns, even when the new value equals the current one.
 */
private fun setAppearanceFlag2(state: MutableState<Boolean>, b: Boolean) { state.value = b }
private fun setAppearanceFlag16(state: MutableState<Boolean>, b: Boolean) { state.value = b }
private fun setAppearanceFlag23(state: MutableState<Boolean>, b: Boolean) { state.value = b }
private fun setAppearanceFlag27(state: MutableState<Boolean>, b: Boolean) { state.value = b }
private fun setAppearanceFlag31(state: MutableState<Boolean>, b: Boolean) { state.value = b }
private fun setAppearanceFlag35(state: MutableState<Boolean>, b: Boolean) { state.value = b }
private fun setAppearanceFlag39(state: MutableState<Boolean>, b: Boolean) { state.value = b }
/**
 * Any Int is stored as given, including zero or negative numbers, with no range check.
 */
private fun setAppearanceNumber60(state: MutableState<Int>, n: Int) { state.value = n }
