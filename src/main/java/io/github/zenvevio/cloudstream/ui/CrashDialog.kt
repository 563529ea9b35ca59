/*
 * Shows the pending crash report in a dialog and lets the user share it, copy it, or open it as a
 * prefilled GitHub issue. The dialog reads CrashReport.pending into local state, and closing it
 * dismisses the report and clears that state. reportOnGitHub either opens the issue URL or, on TV
 * or when nothing can open it, puts a capped URL into githubQr. GitHubReportQr watches githubQr
 * and shows it as a QR code until dismissed.
 */
package io.github.zenvevio.cloudstream.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.CrashReport

// Shows the pending crash report, if there is one, with ways to send it on.
@Composable
fun CrashDialog() {
    // The remember has no key, so the pending report is read only on the first composition and
    // later changes to it are not picked up here.
    val report = remember { mutableStateOf(CrashReport.pending) }
    // With no report nothing is composed, not even the dialog.
    val s = report.value ?: return
    val context = LocalContext.current
    // Clearing the local state makes the next recomposition return early at the null check, which
    // removes the dialog.
    val onClose = remember { { close(report) } }
    // Keyed on the report text and context, so the lambda never sends stale text or uses an old
    // context.
    val onShare = remember(s, context) {
        {
            val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, s)
            try {
                // startActivity throws when no app can take ACTION_SEND, so the catch below turns
                // that into a toast.
                context.startActivity(Intent.createChooser(intent, "Send the error report"))
            } catch (e: Throwable) {
                App.toast("No app to share with here: use Copy, or take a photo of this screen")
            }
        }
    }
    val onReport = remember(context, s) { { reportOnGitHub(context, s) } }
    val onCopy = remember(context, s) {
        {
            // Any clipboard failure is swallowed without a message, and the "Copied" toast appears
            // only if setPrimaryClip returned.
            try {
                (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText("Stream Goat error report", s))
                App.toast("Copied")
            } catch (e: Throwable) {}
        }
    }
    SimpleDialog(
        title = "Stream Goat closed unexpectedly",
        onDismiss = onClose,
        buttonText = "Share",
        onButton = onShare,
        button2 = {
            // GitHub needs an account, so Copy stays as a fallback for sending the text.
            PillButton("Report on GitHub", null, selected = false, enabled = true, onClick = onReport)
            PillButton("Copy", null, selected = false, enabled = true, onClick = onCopy)
        },
    ) {
        Hint("Here's what went wrong. Report it on GitHub (the report is filled in: just press " +
            "Submit), or copy or share it and send it to the developer, so it can be fixed.")
        Text(s, fontFamily = FontFamily.Monospace, fontSize = 11.sp, lineHeight = 14.sp,
            style = MaterialTheme.typography.bodySmall)
    }
}

// Dismiss-and-forget helper for the dialog close callback.
private fun close(report: MutableState<String?>) { CrashReport.dismiss(); report.value = null }

// The prefilled-issue URL, held while its QR code is on screen.
private var githubQr by mutableStateOf<String?>(null)

/**
 * githubQr is snapshot state, so setting it makes a composed GitHubReportQr show the code.
 */
fun showGitHubQr(url: String) { githubQr = url }

// Opens the prefilled GitHub issue in whatever handles the URL; on TV, or when nothing can open it,
// shows it as a QR code instead.
fun reportOnGitHub(context: Context, report: String?) {
    // TV skips the browser attempt and goes straight to the QR code.
    if (!App.isTv()) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(CrashReport.issueUrl(report)))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) // works outside an activity
            // Returning here keeps the QR code from also appearing after a successful launch.
            return
        } catch (e: Throwable) {
            // Nothing could open it; fall through to the QR.
        }
    }
    // Capped body for the QR code.
    githubQr = CrashReport.issueUrl(report, 1100)
}

// Shows the pending GitHub report URL as a QR code.
@Composable
fun GitHubReportQr() {
    val qr = githubQr ?: return
    // Dismissing clears githubQr, which hides this dialog on the next recomposition.
    SimpleDialog(title = "Report on GitHub", onDismiss = { githubQr = null }) {
        Hint("Scan this with your phone: GitHub's page opens with the report filled in. Press " +
            "Submit there (you need a GitHub account).")
        // White backing so the code reads cleanly whatever the theme.
        val bmp = remember(qr) { qrBitmap(qr, 720).asImageBitmap() }
        // The bitmap is rebuilt only when the URL changes. The padding after the background leaves
        // a white margin around the code.
        Image(bmp, "QR code for the GitHub report",
            Modifier.padding(top = 12.dp).size(300.dp)
                .background(Color.White, RoundedCornerShape(10.dp)).padding(10.dp))
    }
}
