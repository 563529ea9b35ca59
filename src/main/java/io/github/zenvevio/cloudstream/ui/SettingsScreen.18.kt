/*
 * Helpers for the settings UI, each writing one value into a Compose state holder. Assigning
 * `value` or `intValue` replaces what the holder stores, so composables that read that state
 * recompose. Collections such as lists and sets are always passed in as whole new values rather
 * than changed in place. A Compose state only registers assignment, so an in-place change would
 * not trigger a recomposition. Helpers marked `internal` can be called from elsewhere in the
 * module; the `private` ones only from this file.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import io.github.zenvevio.cloudstream.DnsProvider
import io.github.zenvevio.cloudstream.LiveTv
import io.github.zenvevio.cloudstream.MdbList
import io.github.zenvevio.cloudstream.Trackers
import io.github.zenvevio.cloudstream.WeTrakr
import kotlinx.coroutines.Job

// Reports the tapped MDBList list and toggles it in the browser's selection.
private fun mdbBrowseToggle(
    onSelect: (String) -> Unit,
    info: MdbList.ListInfo,
    isSelected: Boolean,
    state: MutableState<Set<String>>,
) {
    // The link is reported to `onSelect` before the selection changes, so the callback runs even
    // if the state update later throws.
    onSelect(info.link)
    val sel = mdbBrowseSelected(state)
    // Which way the toggle goes depends on the caller's `isSelected` flag, not on whether `sel`
    // already holds the link. Kotlin `Set` minus and plus each build a new set, and re-adding or
    // removing has no effect: with `sel` = {a, b}, a tapped b with `isSelected` true gives {a},
    // and with it false leaves {a, b}.
    setMdbBrowse14(state, if (isSelected) sel - info.link else sel + info.link)
}
private fun setContentRect(state: MutableState<Rect>, r: Rect) {
    state.value = r
}
private fun setContentSection(state: MutableState<Section>, s: Section) {
    state.value = s
}
/**
 * `MutableIntState` keeps the index as a primitive `Int`, so writing it does not box.
 */
private fun setProfileIndex(state: MutableIntState, v: Int) {
    state.intValue = v
}
private fun setAppearance10(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setAppearance43(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setAppearance50(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setAppearanceFlag54(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}
private fun setPlayer10(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setPlayer54(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setPlayer66(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setPlayer71(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setPlayer88(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setPlayer94(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setMusicChoice2(state: MutableState<String>, v: String) {
    state.value = v
}
/**
 * The list goes into the holder as given, so the caller must hand in a new list for Compose to see
 * a change.
 */
private fun setMusicChoices5(state: MutableState<List<String>>, v: List<String>) {
    state.value = v
}
private fun setYouTubeSetting2(state: MutableState<String>, v: String) {
    state.value = v
}
internal fun setLiveTvIndex2(state: MutableIntState, v: Int) {
    state.intValue = v
}
private fun setLiveTvKind8(state: MutableState<LiveTv.Kind>, v: LiveTv.Kind) {
    state.value = v
}
internal fun setLiveTvText11(state: MutableState<String>, v: String) {
    state.value = v
}
internal fun setLiveTvText14(state: MutableState<String>, v: String) {
    state.value = v
}
internal fun setLiveTvText17(state: MutableState<String>, v: String) {
    state.value = v
}
internal fun setLiveTvText20(state: MutableState<String>, v: String) {
    state.value = v
}
internal fun setLiveTvText23(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setLiveTvText41(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setLiveTvText49(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setMetadata2(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setMetadata6(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setMetadata15(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setMetadata18(state: MutableState<String>, v: String) {
    state.value = v
}
internal fun setMetadataList33(state: MutableState<List<String>>, v: List<String>) {
    state.value = v
}
private fun setMetadata38(state: MutableState<String>, v: String) {
    state.value = v
}
internal fun setMetadata41(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setMetadata70(state: MutableState<String>, v: String) {
    state.value = v
}
/**
 * Writing the `Pair` updates both numbers in one assignment, so readers never see one part new and
 * the other old.
 */
private fun setMetadataPair74(state: MutableState<Pair<Int, Long>>, v: Pair<Int, Long>) {
    state.value = v
}
private fun setDnsProvider2(state: MutableState<DnsProvider>, v: DnsProvider) {
    state.value = v
}
private fun setTrackingText7(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setTrackingIndex2(state: MutableIntState, v: Int) {
    state.intValue = v
}
/**
 * The state can hold null but this setter only takes a non-null `Pin`, so clearing it needs a
 * direct assignment elsewhere.
 */
internal fun setTrackingPin6(state: MutableState<Trackers.Pin?>, v: Trackers.Pin) {
    state.value = v
}
/**
 * As with the pin setter, this only stores a non-null `DeviceCode` in a state that can also be
 * null.
 */
internal fun setWeTrakrCode5(state: MutableState<WeTrakr.DeviceCode?>, v: WeTrakr.DeviceCode) {
    state.value = v
}
internal fun setWeTrakrText8(state: MutableState<String>, v: String) {
    state.value = v
}
/**
 * Unlike the pin and code setters, this accepts null, so it can both store a `Job` and clear the
 * reference.
 */
private fun setWeTrakrJob11(state: MutableState<Job?>, v: Job?) {
    state.value = v
}
private fun setMdbBrowse2(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setMdbBrowseList5(state: MutableState<List<MdbList.ListInfo>>, v: List<MdbList.ListInfo>) {
    state.value = v
}
private fun setMdbBrowse8(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setMdbBrowse11(state: MutableState<String>, v: String) {
    state.value = v
}
/**
 * The new set replaces the old one outright, and `mdbBrowseToggle` always builds that set fresh.
 */
private fun setMdbBrowse14(state: MutableState<Set<String>>, v: Set<String>) {
    state.value = v
}
