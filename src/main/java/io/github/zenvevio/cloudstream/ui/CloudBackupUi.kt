/*
 * Google Drive backup screens: a settings section and the dialogs for sign-in, picking a backup,
 * confirming a restore and restarting. The section shows what CloudBackup.state reports and only
 * sets flags on CloudUi. CloudDialogs reads those flags and shows the matching dialog. One path is
 * sign-in, then a code, then waiting until it's entered. Restore goes from the picker
 * (CloudUi.choosing) to the confirmation (CloudUi.confirm), and once CloudUi.restored is set the
 * app must restart. Long-running work is launched on App.scope, so it carries on after a dialog or
 * screen leaves composition.
 */
package io.github.zenvevio.cloudstream.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.CloudBackup
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * Relaunches the app in a fresh task and ends this process, so a restored backup is
 * read from the start.
 */
fun restartApp(context: Context) {
    // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
    // FLAG_ACTIVITY_CLEAR_TASK drops the current activity stack, so the relaunch starts at the
    // launcher activity.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
    context.startActivity(intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    // Ending the process means nothing loaded before the restore stays in memory; the relaunched
    // activity starts from the restored data.
    Runtime.getRuntime().exit(0)
}

// "just now" / "5 min ago" / "3 h ago" / "4 days ago"; "not yet" when there is no time.
private fun ago(ms: Long): String {
    // Zero or a negative value means no time has been recorded.
    if (ms <= 0L) return "not yet"
    // Integer division truncates, so 59,999 ms gives 0 minutes and "just now". A time in the
    // future gives negative minutes and also shows "just now".
    val minutes = (System.currentTimeMillis() - ms) / 60000
    return when {
        minutes < 1L -> "just now"
        minutes < 60L -> "$minutes min ago"
        // Hours are shown up to 48 h. For example, 2,000 minutes gives "33 h ago", while 2,880
        // minutes gives 2,880 / 1,440 = "2 days ago".
        minutes < 2880L -> "${minutes / 60} h ago"
        else -> "${minutes / 1440} days ago"
    }
}

// One line: the age, the device that last wrote a shared backup, and the app version.
private fun CloudBackup.Remote.describe(): String =
    listOfNotNull(
        ago(time),
        if (shared && device != null) "last from $device" else null,
        app?.let { "Stream Goat $it" },
    ).joinToString(" · ")

// An ISO instant as a local date and time; the raw text if it can't be parsed.
private fun date(iso: String): String =
    runCatching {
        // Instant.parse only accepts an ISO instant, which needs an offset such as a trailing Z.
        // Any parse failure falls through to getOrDefault and returns the raw text.
        Instant.parse(iso).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm"))
    }.getOrDefault(iso)

@Composable
fun CloudBackupSection() {
    // collectAsState recomposes this section on every new value of CloudBackup.state, so sign-in,
    // busy text and errors update live.
    val state by CloudBackup.state.collectAsState()
    Heading("Google Drive backup")

    // Each early return leaves only the heading and a hint, so the rest of the section assumes
    // configured and signed in.
    if (!CloudBackup.configured) {
        Hint("Google sign-in isn't set up in this build of the app.")
        return
    }
    if (!state.signedIn) {
        Hint(
            "Sign in with the same Google account on every device (phone, TV, computer) and they stay " +
                "in sync: My list, history, where you stopped, watched marks, extensions, Live TV and " +
                "playlists. One backup in your Google Drive, in a \"Stream Goat backups\" folder: Stream " +
                "Goat only sees the files it made, never your other files.",
        )
        // This only raises the flag; the dialog itself appears only where CloudDialogs is in
        // composition.
        PillButton(
            text = "Sign in with Google",
            leadingIcon = Icons.Filled.CloudUpload,
            modifier = Modifier.padding(top = 6.dp),
            enabled = true,
            onClick = { CloudUi.signingIn = true },
        )
        return
    }

    Text("Signed in as " + (state.email ?: "your Google account"), style = MaterialTheme.typography.bodyLarge)
    // The busy and error parts are added only when non-null, each after a " · " separator.
    Hint("Last sync: " + ago(state.lastBackup) + (state.busy?.let { " · $it" }.orEmpty()) + (state.error?.let { " · Problem: $it" }.orEmpty()))

    // Seeded once from CloudBackup.auto with no key, so a change made elsewhere shows up only
    // after this leaves and re-enters composition. The switch writes both the local state and
    // CloudBackup.auto.
    var auto by remember { mutableStateOf(CloudBackup.auto) }
    SwitchRow(
        title = "Keep in sync automatically",
        description =
            "Every device signed in to this account shares one backup: changes from each are " +
                "merged, when the app starts or comes back, every 5 minutes and when you leave it. " +
                "Each device keeps its own settings.",
        checked = auto,
        onCheckedChange = {
            auto = it
            CloudBackup.auto = it
        },
    )

    Row(
        modifier = Modifier.padding(top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Launched on App.scope rather than a composition scope, so the sync isn't cancelled when
        // the user leaves the screen.
        PillButton(
            text = "Sync now",
            leadingIcon = Icons.Filled.CloudUpload,
            enabled = true,
            onClick = { App.scope.launch { backupNow() } },
        )
        PillButton(
            text = "Restore",
            leadingIcon = Icons.Filled.CloudDownload,
            primary = false,
            enabled = true,
            onClick = { CloudUi.restoreFromDrive() },
        )
    }
    // Runs on App.scope for the same reason as Sync now. The UI switches back to the sign-in
    // prompt once state.signedIn turns false.
    PillButton(
        text = "Sign out",
        leadingIcon = Icons.Filled.Logout,
        modifier = Modifier.padding(top = 6.dp),
        primary = false,
        enabled = true,
        onClick = { App.scope.launch { signOut() } },
    )
}

/**
 * The sign-in, backup picker, restore and "restored" dialogs, shown whenever [CloudUi]
 * asks for them.
 */
@Composable
fun CloudDialogs() {
    // These checks are independent, so if more than one flag is set, their dialogs are composed
    // together.
    if (CloudUi.signingIn) SignInDialog()
    CloudUi.choosing?.let { BackupPicker(it) }
    CloudUi.confirm?.let { RestoreDialog(it) }

    if (CloudUi.restored) {
        val context = LocalContext.current
        // Can't be dismissed: the restored data only takes effect after a restart.
        Dialog(onDismissRequest = {}, properties = DialogProperties(usePlatformDefaultWidth = false, dismissOnBackPress = false, dismissOnClickOutside = false)) {
            DialogGlass()
            Column(
                modifier = Modifier
                    .padding(24.dp)
                    .widthIn(max = 520.dp)
                    .fillMaxWidth()
                    .glassPanel(RoundedCornerShape(22.dp), false)
                    .padding(20.dp),
            ) {
                androidx.compose.material3.Text("Backup restored", style = MaterialTheme.typography.headlineSmall)
                Hint(
                    "Your settings, profiles, lists, history and extensions are back. " +
                        "Stream Goat needs to restart to use them.",
                )
                Box(modifier = Modifier.fillMaxWidth().padding(top = 16.dp), contentAlignment = Alignment.CenterEnd) {
                    // restartApp ends the process, so nothing after this click runs.
                    PillButton(
                        text = "Restart now",
                        leadingIcon = Icons.Filled.Refresh,
                        enabled = true,
                        onClick = { restartApp(context) },
                    )
                }
            }
        }
    }
}

/**
 * Device flow: asks Google for a code, then waits until it has been entered. The wait
 * is cancelled when this leaves composition, so closing the dialog gives up.
 */
@Composable
private fun SignInDialog() {
    // null while Google is being asked for the code.
    val start = remember { mutableStateOf<CloudBackup.SignIn?>(null) }
    // Holds the message of whichever step failed. SignInBody shows it in place of the code.
    val failure = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so this runs once each time the dialog enters composition. Reopening the
    // dialog asks Google for a fresh code.
    LaunchedEffect(Unit) {
        // The first step publishes the code for display before the second step starts waiting.
        runCatching { CloudBackup.startSignIn() }
            .onSuccess { begun ->
                start.value = begun
                // The wait continues until the code is entered or the effect is cancelled when the
                // dialog leaves.
                runCatching { CloudBackup.finishSignIn(begun) }
                    .onSuccess {
                        // Clearing the flag removes this dialog from composition, which cancels
                        // this effect's scope.
                        CloudUi.signingIn = false
                        // Read after finishSignIn returns, so the email reflects the finished
                        // sign-in.
                        App.toast("Signed in as " + (CloudBackup.state.value.email ?: "your Google account"))
                        // afterSignIn is launched on App.scope because the effect's own scope is
                        // cancelled once signingIn is false.
                        App.scope.launch { signInAndBackup() }
                    }
                    .onFailure { failure.value = it.message }
            }
            .onFailure { failure.value = it.message }
    }

    // Dismissing only clears the flag; the removal from composition is what cancels the wait.
    SimpleDialog(
        title = "Sign in with Google",
        onDismiss = { CloudUi.signingIn = false },
    ) {
        SignInBody(start.value, failure.value)
    }
}

/** [tv] defaults to whether this device is a TV. */
@Composable
fun SignInBody(signIn: CloudBackup.SignIn?, error: String?, tv: Boolean = isTv()) {
    // An error takes priority over a code that was already received, so a failed wait replaces the
    // code with the message.
    if (error != null) {
        Hint("Couldn't sign in: $error")
        return
    }
    if (signIn == null) {
        Hint("Getting a code from Google…")
        return
    }

    // Phones and computers get a button that copies the code and opens the address; TVs get a QR
    // code instead.
    if (!tv) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Your code", style = MaterialTheme.typography.bodyMedium)
            Text(
                text = signIn.userCode,
                color = Palette.accent,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 3.sp,
            )
            PillButton(
                text = "Copy the code and open Google",
                leadingIcon = Icons.Filled.OpenInBrowser,
                enabled = true,
                onClick = {
                    try {
                        // Both the clipboard write and the browser launch are inside the try. If
                        // either throws, for example when no app handles the URL, the toast gives
                        // the address and code to type in by hand.
                        App.context.getSystemService(Context.CLIPBOARD_SERVICE)
                            .let { it as ClipboardManager }
                            .setPrimaryClip(ClipData.newPlainText("Google code", signIn.userCode))
                        // Starting an activity from a non-Activity context requires
                        // FLAG_ACTIVITY_NEW_TASK.
                        App.context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(signIn.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    } catch (_: Throwable) {
                        App.toast("Open ${signIn.url} in a browser and enter ${signIn.userCode}")
                    }
                },
            )
            Hint(
                "Paste the code there, choose your Google account and allow Stream Goat to keep " +
                    "its backups in your Drive. Then come back: this screen moves on by itself.",
            )
            Hint(
                "Or on another phone or computer, open " +
                    signIn.url.removePrefix("https://").removePrefix("www.") +
                    " and enter the code.",
            )
        }
        return
    }

    // TV: a QR code of the address next to the code.
    Row(
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Keyed on the URL, so the bitmap is built once per address and not on every
        // recomposition.
        Image(
            bitmap = remember(signIn.url) { qrBitmap(signIn.url, 360).asImageBitmap() },
            contentDescription = "QR code for ${signIn.url}",
            modifier = Modifier
                .size(150.dp)
                .background(Color.White, RoundedCornerShape(8.dp))
                .padding(6.dp),
        )
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("On your phone or computer, open", style = MaterialTheme.typography.bodyMedium)
            Text(
                signIn.url.removePrefix("https://").removePrefix("www."),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
            Text("and enter this code:", style = MaterialTheme.typography.bodyMedium)
            Text(
                text = signIn.userCode,
                color = Palette.accent,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 3.sp,
            )
            Hint(
                "Then choose your Google account and allow Stream Goat to keep its backup in your " +
                    "Drive. This screen moves on by itself.",
            )
        }
    }
}

/**
 * Step 1 of 2: the backups in this account. Tapping one asks to restore it; the bin
 * deletes it after a confirmation.
 */
@Composable
private fun BackupPicker(list: List<CloudBackup.Remote>) {
    // A local copy of the list so a delete can drop its row without fetching again. It resets
    // whenever a different list is passed in.
    val listedState = remember(list) { mutableStateOf(list) }
    val listed by listedState
    SimpleDialog(
        title = "Restore a backup",
        onDismiss = { CloudUi.choosing = null },
    ) {
        Hint(
            "Every device signed in to this account shares one backup and stays in sync " +
                "with it. Restoring replaces what's on this device with it.",
        )
        listed.forEach { remote ->
            val delete: () -> Unit = {
                Confirm.ask("Delete this backup?", "It's removed from your cloud storage.") {
                    // The delete runs on App.scope so it survives the picker closing.
                    App.scope.launch {
                        // The row goes only once the delete has succeeded.
                        deleteBackup(remote, listedState)
                    }
                }
            }
            // Clearing choosing before setting confirm swaps the picker for RestoreDialog, so only
            // one is shown.
            ActionRow(
                onClick = {
                    CloudUi.choosing = null
                    CloudUi.confirm = remote
                },
                modifier = Modifier.padding(top = 6.dp).fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                background = Palette.surfaceHigh,
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
                trailing = {
                    Icon(
                        Icons.Filled.Delete,
                        contentDescription = "Delete this backup",
                        modifier = Modifier
                            .size(36.dp)
                            .card(onClick = delete, shape = RoundedCornerShape(50))
                            .padding(7.dp),
                        tint = Palette.muted,
                    )
                },
            ) {
                Icon(
                    Icons.Filled.Devices,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = Palette.muted,
                )
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    // For example, an unshared backup from this device with no device name reads
                    // "A device (this device, old)".
                    val whose =
                        if (remote.shared) {
                            "All your devices"
                        } else {
                            (remote.device ?: "A device") + (if (remote.mine) " (this device, old)" else " (old)")
                        }
                    Text(whose, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
                    Text(
                        remote.describe(),
                        style = MaterialTheme.typography.bodySmall,
                        color = Palette.muted,
                    )
                }
            }
        }
        // Shown when the account had no backups or when every listed one has been deleted here.
        if (listed.isEmpty()) {
            Hint("No backups left in this Google account.")
        }
    }
}

/**
 * Step 2 of 2: name exactly what goes, from which device, saved when, and how much of it.
 */
@Composable
private fun RestoreDialog(remote: CloudBackup.Remote) {
    // onConfirm clears confirm first so the dialog closes at once. The restore then runs on
    // App.scope independently of composition.
    SimpleDialog(
        title = "Restore this backup?",
        onDismiss = { CloudUi.confirm = null },
        confirmText = "Restore",
        onConfirm = {
            CloudUi.confirm = null
            App.toast("Restoring…")
            App.scope.launch { restoreBackup(remote) }
        },
    ) {
        // A shared backup is described as belonging to every device. Others name their device if
        // known and mark this device's own.
        val whose =
            if (remote.shared) "The shared backup of all your devices" else
                "The old backup" + (remote.device?.let { " from $it" } ?: "") + (if (remote.mine) " (this device)" else "")
        // The saved time goes through date(), so text that can't be parsed is shown as it is.
        Hint(whose + ", saved " + date(remote.modified) + (remote.app?.let { " (Stream Goat $it)" }.orEmpty()) + ".")
        // The text differs because restoring a shared backup leaves this device's settings in
        // place, while restoring an old per-device backup also replaces the settings.
        Hint(
            if (remote.shared) {
                "Restoring replaces this device's profiles, My list, history, " +
                    "repositories and extensions with the backup's (they're normally " +
                    "kept in sync anyway); this device's settings stay. The extensions " +
                    "are downloaded again."
            } else {
                "Restoring replaces this device's settings, profiles, My list, " +
                    "history, repositories and extensions with the backup's. The " +
                    "extensions are downloaded again."
            },
        )
    }
}
