package io.github.zenvevio.cloudstream

import android.content.Context
import android.os.Build

/**
 * Records an uncaught crash, with what was playing at the time, so CrashDialog offers the report
 * on the next start and the player avoids the engine that crashed on that url.
 */
object CrashReport {
    private val prefs get() = App.context.getSharedPreferences("crash", Context.MODE_PRIVATE)

    @Volatile private var playing: Triple<String, String?, String?>? = null

    fun install() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                val now = playing
                prefs.edit()
                    .putString("report", buildString {
                        appendLine("Crash in thread ${thread.name}")
                        now?.let { appendLine("Playing: ${it.first}") }
                        append(error.stackTraceToString())
                    })
                    .putString("url", now?.second)
                    .putString("engine", now?.third)
                    .commit()
            }
            previous?.uncaughtException(thread, error)
        }
    }

    /** The report of the last crash, until [dismiss]. */
    val pending: String? get() = prefs.getString("report", null)

    fun dismiss() { prefs.edit().remove("report").apply() }

    fun header(): String {
        val version = runCatching {
            App.context.packageManager.getPackageInfo(App.context.packageName, 0).versionName
        }.getOrNull() ?: "?"
        return "App $version (${BuildConfig.BUILD_ID.ifBlank { "local" }}) · Android ${Build.VERSION.RELEASE} " +
            "(API ${Build.VERSION.SDK_INT}) · ${Build.MANUFACTURER} ${Build.MODEL}" +
            (if (App.isTv) " · TV" else "")
    }

    fun issueUrl(report: String?, maxReport: Int = 5000): String =
        GlitchReport.issueUrl("The app closed", report ?: header(), false, maxReport)

    /** What is playing now ([what] null when playback stops), kept for the next crash. */
    fun playing(what: String?, url: String? = null, engine: String? = null) {
        playing = what?.let { Triple(it, url, engine) }
    }

    /** The engine that was playing [url] when the app last crashed, if it was this url. */
    fun crashedEngine(url: String): String? =
        prefs.getString("engine", null)?.takeIf { prefs.getString("url", null) == url }
}
