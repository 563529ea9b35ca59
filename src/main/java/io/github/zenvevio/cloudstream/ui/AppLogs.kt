/*
 * Shows a settings section with two readouts: a render-smoothness report from Smoothness and the
 * text recorded by AppLogs. The log text is loaded by a LaunchedEffect keyed on the filter flag
 * and a refresh counter. Every button that needs fresh data changes one of those keys, which
 * restarts the effect. Copy, Share and the on-screen view all read the same text state, but each
 * cuts it to a different length. The smoothness report is held in its own state and changes only
 * when its buttons are pressed.
 */
package io.github.zenvevio.cloudstream.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.GlitchReport
import io.github.zenvevio.cloudstream.Smoothness
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * "App logs" section: shows what [AppLogs] recorded (errors only or everything), with
 * Refresh, Copy, Share and Clear, plus an on-demand smoothness readout.
 */
@Composable
fun AppLogsSection() {
    val context = LocalContext.current
    var errorsOnly by remember { mutableStateOf(true) }   // default to just the errors
    // This placeholder stays until the first read finishes, so Copy or Share pressed before then
    // sends it.
    var text by remember { mutableStateOf("Loading…") }
    // The counter's value is never used; incrementing it only changes the effect key so the log is
    // read again.
    var refreshKey by remember { mutableStateOf(0) }
    // A change to either key cancels the running effect and starts a new one, so switching to
    // Everything reruns read(false). The log is read off the main thread.
    LaunchedEffect(errorsOnly, refreshKey) { text = withContext(Dispatchers.IO) { AppLogs.read(errorsOnly) } }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // On-demand render-smoothness reading.
        var report by remember { mutableStateOf(Smoothness.report()) }
        Text("Smoothness", style = MaterialTheme.typography.titleMedium)
        Text(
            "Frames the app drew and how many came late (a late frame is a stutter). Press " +
                "Reset, move around for a minute, then Refresh.",
            color = Palette.muted, style = MaterialTheme.typography.bodySmall,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(report, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            PillButton(onClick = { report = Smoothness.report() }, label = "Refresh")
            // Reading the report right after reset makes the zeroed counters show at once.
            PillButton(onClick = { Smoothness.reset(); report = Smoothness.report() }, label = "Reset")
        }

        Text("App logs", style = MaterialTheme.typography.titleMedium)
        Text(
            "What the app recorded since it started: useful when a video or an extension doesn't work. It stays on this device unless you share it.",
            color = Palette.muted, style = MaterialTheme.typography.bodySmall,
        )
        // The row scrolls sideways so the two chips and four buttons fit on narrow screens.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tapping the chip that is already selected writes the same value, so neither the keys
            // nor the text change.
            FilterChip(selected = errorsOnly, onClick = { errorsOnly = true }, label = { Text("Errors only") })
            FilterChip(selected = !errorsOnly, onClick = { errorsOnly = false }, label = { Text("Everything") })
            PillButton(onClick = { refreshKey++ }, label = "Refresh")
            PillButton(
                onClick = {
                    val cm = context.getSystemService(ClipboardManager::class.java)
                    cm?.setPrimaryClip(ClipData.newPlainText("Stream Goat log", text))
                    App.toast("Log copied")
                },
                label = "Copy",
            )
            PillButton(
                onClick = {
                    runCatching {
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_SUBJECT, "Stream Goat log")
                            // Only the newest 90,000 characters are sent; a 100,000-character log
                            // loses its first 10,000.
                            putExtra(Intent.EXTRA_TEXT, text.takeLast(90_000))
                        }
                        context.startActivity(
                            Intent.createChooser(send, "Share log").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                },
                label = "Share",
            )
            PillButton(
                onClick = { AppLogs.clear(); refreshKey++ },
                label = "Clear",
            )
        }
        SelectionContainer {
            Text(
                text.takeLast(60_000),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 520.dp)
                    .background(Palette.surface, RoundedCornerShape(10.dp))
                    .verticalScroll(rememberScrollState(Int.MAX_VALUE))
                    .padding(10.dp),
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 14.sp,
            )
        }
    }
}

/** This app's own log as the system keeps it (logcat, this process only), scrubbed like reports. */
object AppLogs {
    /** The newest lines; warnings and errors only when [errorsOnly]. */
    fun read(errorsOnly: Boolean): String = runCatching {
        val p = ProcessBuilder(
            "logcat", "-d", "-t", "2000", "-v", "time",
            "--pid=${android.os.Process.myPid()}", if (errorsOnly) "*:W" else "*:V",
        ).redirectErrorStream(true).start()
        p.inputStream.bufferedReader().readText().also { p.waitFor() }
    }.getOrNull()?.let(GlitchReport::redact)?.ifBlank { null } ?: "Nothing logged yet."

    fun clear() { runCatching { ProcessBuilder("logcat", "-c").start().waitFor() } }
}
