/*
 * Shows the titles the user has hidden, with a Restore button for each and one for all, and keeps
 * the state for the WeTrakr sync and sign-in controls. The sync and connect helpers start
 * coroutines in the scope the caller passes in, and write their results back into the caller's
 * MutableState objects, so the UI recomposes as they progress. The busy flag stops a second sync
 * from starting while one is running. Connect stores the device code before it waits for the
 * token, so the code can be shown during the wait.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.Hidden
import io.github.zenvevio.cloudstream.WeTrakr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// This part of the file holds the hidden titles section and a few small state helpers
// for the WeTrakr section. It uses these members declared in other parts:
//   @Composable fun Heading(text: String)
//   internal fun setWeTrakrText(state: MutableState<String?>, s: String?)
//   private fun setWeTrakrJob(state: MutableState<Job?>, job: Job)
@Composable
private fun HiddenTitlesSection() {
  val hidden = Hidden.items
  Heading("Hidden titles")
  // With no hidden titles, only the help text is shown, so "Restore all" never appears with a
  // count of zero.
  if (hidden.isEmpty()) {
    Text("None. Long-press a poster (or hold OK on a TV remote) and choose Hide to keep a title out of Home, catalogs and search.",
      color = Palette.muted, style = MaterialTheme.typography.bodySmall)
  } else {
    // The loop runs over a snapshot list taken when the screen is composed.
    for (h in hidden.toList()) {
      Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)
        .background(Palette.surface, RoundedCornerShape(10.dp)).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // A width of 36dp at a 2:3 ratio gives a 54dp-tall poster.
        NetImage(h.poster, modifier = Modifier.width(36.dp).aspectRatio(2f / 3f))
        Text(h.name, modifier = Modifier.padding(start = 12.dp).weight(1f), maxLines = 1,
          style = MaterialTheme.typography.bodyLarge)
        PillButton("Restore", null, Modifier, false, true) { Hidden.restore(h.url) }
      }
    }
    // The count comes from the same read as the list, so three hidden titles show "Restore all
    // (3)".
    PillButton("Restore all (${hidden.size})", null, Modifier.padding(top = 8.dp), false, true) { Hidden.restoreAll() }
  }
}

private fun weTrakrFlagValue(state: MutableState<Boolean>): Boolean = state.value

internal fun setWeTrakrFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun weTrakrCodeValue(state: MutableState<WeTrakr.DeviceCode?>): WeTrakr.DeviceCode? = state.value

private fun weTrakrTextValue(state: MutableState<String?>): String? = state.value

internal fun weTrakrJobValue(state: MutableState<Job?>): Job? = state.value

private fun weTrakrOptionValue(state: MutableState<Boolean>): Boolean = state.value

private fun setWeTrakrOption(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun weTrakrBusyValue(state: MutableState<Boolean>): Boolean = state.value

internal fun setWeTrakrBusy(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

// Starts a sync unless one is already running; the busy flag is cleared when it ends.
private fun weTrakrSyncNow(scope: CoroutineScope, busy: MutableState<Boolean>) {
  // The flag is checked and set right away, before the coroutine starts. A second tap that comes
  // before the first sync begins therefore sees busy as true and does nothing.
  if (!weTrakrBusyValue(busy)) {
    setWeTrakrBusy(busy, true)
    scope.launch {
      try {
        WeTrakr.sync()
      } finally {
        // Because this is in finally, busy is cleared even when the sync throws or the scope is
        // cancelled.
        setWeTrakrBusy(busy, false)
      }
    }
  }
}

// Clears the message and starts the device-code sign-in, keeping its job so it can be cancelled.
private fun weTrakrConnect(scope: CoroutineScope, text: MutableState<String?>, code: MutableState<WeTrakr.DeviceCode?>,
  connected: MutableState<Boolean>, job: MutableState<Job?>) {
  setWeTrakrText(text, null)
  // The job is stored at once, so cancelling it stops both the code request and the token wait.
  setWeTrakrJob(job, scope.launch {
    val deviceCode = WeTrakr.requestDeviceCode()
    // The device code is published before awaitToken, so it stays visible while the wait runs.
    code.value = deviceCode
    // If the job is cancelled during the wait, this line never runs and connected keeps its old
    // value.
    setWeTrakrFlag(connected, WeTrakr.awaitToken(deviceCode))
  })
}
