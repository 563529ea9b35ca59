package io.github.zenvevio.cloudstream

import android.app.Activity
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.PixelCopy
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.zenvevio.cloudstream.ui.Nav
import io.github.zenvevio.cloudstream.ui.Screen
import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// One-button self-reporting for glitches. We capture what we can: the screen you were on, the
// last user actions, the newest app log and a picture of the app's window, and YOU add the rest:
// what you saw vs what you expected. The result is a pre-filled GitHub issue URL, already
// labelled 'glitch'.
object GlitchReport {

    private const val MAX_CRUMBS = 20

    // Plain-English trail of what the user did.
    private val crumbs = ArrayDeque<String>()
    /**
     * Shared formatter; step() only calls it while holding the crumbs lock.
     */
    private val time = SimpleDateFormat("HH:mm:ss", Locale.US)

    // A drafting session: what was on screen, the recent steps, and a screenshot of the window.
    class Draft(val screen: String, val steps: List<String>, val shot: Bitmap?, val crash: String? = null)
    var draft by mutableStateOf<Draft?>(null)

    /** Record a user action. */
    fun step(text: String) {
        synchronized(crumbs) {
            crumbs.addLast("${time.format(Date())} ${text.take(160)}")
            // Keeps at most MAX_CRUMBS entries by dropping the oldest, so the trail is always the
            // newest 20 actions.
            while (crumbs.size > MAX_CRUMBS) crumbs.removeFirst()
        }
    }

    fun steps(): List<String> = synchronized(crumbs) { crumbs.toList() }

    /** The screen the user is looking at, phrased like the breadcrumbs. */
    fun describe(screen: Screen?): String = when (screen) {
        null -> "Tab: ${Nav.tab.label}"
        is Screen.Details -> "Details: ${screen.name} (${screen.apiName})"
        is Screen.Player -> {
            val ep = screen.playable.label.takeIf { it.isNotBlank() }?.let { ", $it" } ?: ""
            "Player: ${screen.response.name}$ep (${screen.api.name})" +
                (screen.channel?.let { " · channel ${it.name}" } ?: "")
        }
        is Screen.WebPlayer -> "Web player: ${screen.channel.name}"
        is Screen.Catalog -> "Catalog: ${screen.title} (${screen.apiName})"
        is Screen.SettingsPage -> "Settings: ${screen.section.lowercase()}"
        is Screen.Repository -> "Repository: ${screen.name}"
        Screen.AddFromPhone -> "Add from phone"
        Screen.Discover -> "Discover"
        Screen.ProviderTests -> "Test all extensions"
    }

    /** Capture the current window and open the report dialog. */
    fun start(activity: Activity?) {
        // The screen and steps are read now, before the capture finishes, so the draft reflects
        // the moment the report was started.
        val screen = describe(Nav.top)
        val steps = steps()
        capture(activity) { shot -> draft = Draft(screen, steps, shot) }
    }

    /** Copy the pixels of the app's own window. Android 8+ via PixelCopy; older devices, or a
     *  PixelCopy that throws, fall back to a View draw. Either way we only ever see our window. */
    private fun capture(activity: Activity?, done: (Bitmap?) -> Unit) {
        val window = activity?.window
        val view = window?.decorView
        // A zero-sized view cannot back a bitmap, so the report goes ahead without a screenshot.
        if (window == null || view == null || view.width <= 0 || view.height <= 0) return done(null)
        val bmp = runCatching {
            Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        }.getOrNull() ?: return done(null)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ok = runCatching {
                // The result arrives later on the main thread. A copy that completes but fails
                // hands back null and does not fall back to drawing.
                PixelCopy.request(window, bmp, { result ->
                    captureFinish(done, if (result == PixelCopy.SUCCESS) bmp else null)
                }, Handler(Looper.getMainLooper()))
            }.isSuccess
            // Only a request that throws falls back to drawing the view into the same bitmap.
            if (!ok) captureFinish(done,
                runCatching { view.draw(Canvas(bmp)); bmp }.getOrNull())
        } else {
            captureFinish(done, runCatching { view.draw(Canvas(bmp)); bmp }.getOrNull())
        }
    }

    /** Shrink to at most 1280 px wide, then hand back. */
    private fun captureFinish(done: (Bitmap?) -> Unit, bmp: Bitmap?) {
        val scaled = bmp?.let {
            if (it.width > 1280) {
                // Multiplying before dividing keeps the aspect ratio in integer maths, e.g.
                // 2560×1440 gives 1440*1280/2560 = 720.
                val h = it.height * 1280 / it.width
                // createScaledBitmap can return the same bitmap, so the original is recycled only
                // when a new one was made.
                Bitmap.createScaledBitmap(it, 1280, h, true).also { s -> if (s !== it) it.recycle() }
            } else it
        }
        done(scaled)
    }

    /** Save a screenshot so the user can drag it into the issue. On Android 10+ it goes to
     *  Pictures/Stream Goat and a short, human display path (not a URI) is returned; older
     *  devices get the file's absolute path. Null on failure. */
    fun save(shot: Bitmap): String? = runCatching {
        val name = "glitch-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())}.png"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Stream Goat")
            }
            val resolver = App.context.contentResolver
            // runCatching is inline, so this return makes save() itself return null.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
            resolver.openOutputStream(uri)?.use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) } ?: return null
            "Pictures/Stream Goat/$name"
        } else {
            val dir = File(App.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Stream Goat")
            dir.mkdirs()
            val file = File(dir, name)
            FileOutputStream(file).use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            file.absolutePath
        }
    }.getOrNull()

    // Credential-shaped keys and values, and e-mail addresses, scrubbed before anything leaves the app.
    private val secrets = listOf(
        Regex("""(?i)(access_token|refresh_token|id_token|client_secret|api[_-]?key|password|token)(["'=:\s]+)[^\s"'&,]+"""),
        Regex("""(?i)(authorization:\s*\w+\s+)\S+"""),
        Regex("""[\w.+-]+@[\w-]+\.[\w.]+"""),
    )

    /** The newest warning/error lines from this run's log, already scrubbed. */
    fun logTail(lines: Int = 30): String = runCatching {
        val p = ProcessBuilder(
            "logcat", "-d", "-t", "400", "-v", "time",
            "--pid=${android.os.Process.myPid()}", "*:W",
        ).redirectErrorStream(true).start()
        // The output is read fully before waitFor, so logcat never blocks on a full pipe. Of the
        // last 400 lines, only the final `lines` non-separator lines are kept.
        val kept = p.inputStream.bufferedReader().readLines()
            .filter { it.isNotBlank() && !it.startsWith("-----") }  // skip logcat's separator lines
            .takeLast(lines).joinToString("\n") { redact(it).take(300) }
        p.waitFor()
        kept
    }.getOrDefault("")

    /** Scrub obvious credentials and e-mails from a string. Best effort, not a guarantee. */
    fun redact(text: String): String {
        var out = text
        // The index picks the replacement. Rule 0 keeps the key and separator ("token: abc"
        // becomes "token: …"). Rule 1 keeps the auth scheme. Rule 2 masks the whole address.
        secrets.forEachIndexed { i, re ->
            out = re.replace(out) { m ->
                when (i) { 0 -> "${m.groupValues[1]}${m.groupValues[2]}…"; 1 -> "${m.groupValues[1]}…"; else -> "…@…" }
            }
        }
        return out
    }

    /** The report as plain text: the last crash, screen, steps, the newest warnings. */
    fun reportText(d: Draft, screenshot: String?, log: String): String = buildString {
        // Any crash text leads, ahead of the header.
        d.crash?.let { append(it.trim()); append("\n\n") }
        appendLine(CrashReport.header())
        appendLine("Screen: ${d.screen}")
        if (screenshot != null) appendLine("Screenshot saved on the device: $screenshot")
        if (d.steps.isNotEmpty()) {
            appendLine()
            appendLine("Last steps:")
            // Only the newest 12 of the stored steps are included.
            d.steps.takeLast(12).forEach { appendLine("  $it") }
        }
        if (log.isNotBlank()) {
            appendLine()
            appendLine("App log (warnings and errors):")
            appendLine(log)
        }
    }

    /** Whether [what] says what went wrong in a sentence: three words or more, not a word or two. */
    fun described(what: String): Boolean = what.trim().split(Regex("\\s+")).count { it.any(Char::isLetter) } >= 3

    /** A GitHub 'new issue' URL, with the report trimmed to fit a safe URL length. */
    fun issueUrl(what: String, report: String, screenshotSaved: Boolean, maxReport: Int = 5000): String {
        // If the user wrote nothing, the title falls back to the report's second line. "Screen: "
        // is stripped only when that line starts with it.
        val title = "Glitch: " + (what.lineSequence().firstOrNull()?.takeIf { it.isNotBlank() }
            ?.take(70)
            ?: report.lineSequence().drop(1).firstOrNull()?.removePrefix("Screen: ")
                ?.take(70)
            ?: "something looks wrong")
        val body = buildString {
            appendLine("**What went wrong**")
            appendLine(what.ifBlank { "(describe what you saw and what you expected)" })
            appendLine()
            if (screenshotSaved) {
                appendLine("**Screenshot**: add it here: drag it in, or tap below and choose it from Pictures → Stream Goat.")
                appendLine()
            }
            appendLine("**Details from the app**")
            appendLine("```")
            // The report is cut to maxReport characters before encoding, which can make it several
            // times longer in the URL.
            appendLine(report.take(maxReport))
            appendLine("```")
        }
        return "https://github.com/example-user/example-repo/issues/new" +
            "?title=${enc(title)}&body=${enc(body)}&labels=glitch"
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
