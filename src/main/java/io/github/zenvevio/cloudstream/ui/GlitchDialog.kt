/*
 * Shows the glitch-report dialog while GlitchReport.draft is set, and builds the issue text that
 * is copied, previewed and sent. GlitchDialog keeps the description, the save choice, the log and
 * the details toggle as state keyed on the draft, so a new draft starts them all afresh. The log
 * is read once off the main thread; until it arrives it is null, and report() uses an empty string
 * in its place. Send goes through onSend, which checks the description, may save the screenshot,
 * builds a full and a short link, hands both to sendGlitch, then clears the draft.
 */
package io.github.zenvevio.cloudstream.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.GlitchReport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Dialog for reporting a glitch: a description, the optional screenshot, and
 * a preview of what the app adds to the report.
 */
@Composable
fun GlitchDialog() {
    // Nothing is drawn without a draft, so nulling GlitchReport.draft in close() is what makes the
    // dialog disappear on the next recomposition.
    val draft = GlitchReport.draft ?: return
    val context = LocalContext.current
    var describe by remember(draft) { mutableStateOf("") }
    // Saving starts on only when there is a screenshot and the device is not a TV, because the TV
    // never shows the switch that could turn it off.
    var wantSave by remember(draft) { mutableStateOf(draft.shot != null && !App.isTv()) }
    /** The log, read once per draft. Null while reading; read off the main thread. */
    var log by remember(draft) { mutableStateOf<String?>(null) }
    var showDetails by remember(draft) { mutableStateOf(false) }
    LaunchedEffect(draft) {
        // If the draft changes mid-read, LaunchedEffect cancels this coroutine, so a stale log is
        // never written into the new draft's state.
        log = withContext(Dispatchers.IO) { GlitchReport.logTail() }
    }

    SimpleDialog(
        "Report a glitch",
        { close() },
        "Send",
        { onSend(draft, context, describe, wantSave, log) },
        {
            // Copies the description and the report as text.
            PillButton("Copy", onClick = {
                runCatching {
                    val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // A non-blank description gets two newlines before the report: "Freezes"
                    // becomes "Freezes\n\n" plus the report, while a blank one adds nothing.
                    val mine = describe.takeIf { it.isNotBlank() }?.let { it + "\n\n" }.orEmpty()
                    cb.setPrimaryClip(
                        ClipData.newPlainText("Stream Goat glitch report",
                            mine + report(draft, log, null))
                    )
                    App.toast("Copied")
                }
            })
        },
        {
        Hint(
            if (App.isTv()) "Say what looks wrong, then scan the QR code with your phone to post it on GitHub. Nothing is sent until you press Submit there."
            else "Say what looks wrong. GitHub opens with everything below filled in; you add the screenshot there and press Submit. Nothing is sent by the app."
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            describe, { describe = it }, Modifier.fillMaxWidth(),
            placeholder = { Text("It freezes when the band starts, on the Home movie") },
            maxLines = 5,
            minLines = 2,
        )
        draft.shot?.let { shot ->
            Spacer(Modifier.height(12.dp))
            // Keyed on the bitmap so the conversion is not redone on every recomposition.
            val bitmap = remember(shot) { shot.asImageBitmap() }
            Image(
                bitmap,
                contentDescription = "Screenshot of the screen",
                modifier = Modifier.fillMaxWidth().heightIn(max = 200.dp)
                    .border(1.dp, Color.White.copy(alpha = 0.2f), RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Fit,
            )
            if (!App.isTv()) SwitchRow(
                "Save this screenshot", "To Pictures → Stream Goat, so you can add it to the report",
                wantSave, { wantSave = it },
            )
        }
        Spacer(Modifier.height(4.dp))
        SwitchRow(
            "Show what the app adds",
            draft.screen, showDetails, { showDetails = it },
        )
        if (showDetails) {
            Column(Modifier.padding(top = 4.dp)) {
                // When saving is on, a placeholder path stands in for the file name, because the
                // real one exists only after onSend saves the screenshot.
                Text(
                    // The body built in one place: what you read is what goes.
                    if (log == null) "Reading the app's log…"
                    else report(draft, log, if (wantSave) "Pictures/Stream Goat/glitch-….png" else null),
                    fontSize = 11.sp, lineHeight = 14.sp, fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
    )
}

private fun close() {
    GlitchReport.draft = null
}

/** The issue body; used for the copy, the preview and the submission alike. */
private fun report(draft: GlitchReport.Draft, log: String?, screenshot: String?) =
    GlitchReport.reportText(draft, screenshot, log.orEmpty())

private fun onSend(
    draft: GlitchReport.Draft,
    context: Context,
    describe: String,
    wantSave: Boolean,
    log: String?,
) {
    // The description is only checked once the report is being sent.
    if (!GlitchReport.described(describe)) {
        App.toast("First say what went wrong, in a sentence: what you did, what you saw, what you expected")
        return
    }
    // Holds the value returned by GlitchReport.save; it stays null when saving is off, there is no
    // screenshot, or the save fails.
    val saved = if (wantSave) draft.shot?.let { GlitchReport.save(it) } else null
    // A failed save does not stop the send; the report then goes out without a path and with the
    // saved flag false.
    if (wantSave && saved == null) App.toast("Couldn't save the screenshot")

    // Both links are built from the same body; the last argument tells issueUrl whether a
    // screenshot was saved.
    val url = GlitchReport.issueUrl(describe, report(draft, log, saved), saved != null)
    // The short one is what becomes a QR code.
    val shortUrl = GlitchReport.issueUrl(describe, report(draft, log, saved), saved != null, maxReport = 900)
    sendGlitch(context, url, shortUrl)
    // The dialog closes whether the browser opened or the QR code was shown instead.
    close()
}

/**
 * On a phone, opens the issue in a browser with everything filled in; nothing
 * is posted until the person submits it there. On a television, or when nothing
 * can open the link, the short link is shown as a QR code instead.
 */
private fun sendGlitch(context: Context, url: String, shortUrl: String) {
    if (!App.isTv()) {
        // startActivity throws when no app can open the link; runCatching turns that into a
        // failure, so the code falls through to the QR code.
        val opened = runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        if (opened.isSuccess) return
    }
    showGitHubQr(shortUrl)
}
