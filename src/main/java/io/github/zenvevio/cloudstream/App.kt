package io.github.zenvevio.cloudstream

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.util.Log
import com.elvarex.cloudstream3.CommonActivity
import com.elvarex.cloudstream3.DownloaderTestImpl
import com.elvarex.cloudstream3.MainActivity
import io.github.zenvevio.cloudstream.ui.ProfileUi
import io.github.zenvevio.cloudstream.ui.ThemeState
import io.github.zenvevio.cloudstream.ui.UpdateState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.schabi.newpipe.extractor.NewPipe

/** Process-wide singletons, initialised once via [init]. */
object App {

    lateinit var context: Context
        private set

    /**
     * SupervisorJob keeps one failing launch from cancelling the scope, so the cleanup and the
     * plugin-loading jobs cannot take each other down.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun init(context: Context) {
        // Set first, because reading the lateinit context before this throws
        // UninitializedPropertyAccessException.
        this.context = context
        CrashReport.install()
        Network.init()
        try { NewPipe.init(DownloaderTestImpl.getInstance()) } catch (_: Throwable) {}
        ThemeState.load()
        Images.install()
        // Scrub the old web-browser storage: its preference files, downloaded blocklist and
        // per-domain favicon cache.
        scope.launch(Dispatchers.IO) {
            try {
                listOf(
                    "browse_history", "browse_bookmarks", "web_watching", "adblock_sites_off",
                ).forEach { context.deleteSharedPreferences(it) }
                java.io.File(context.filesDir, "adblock").deleteRecursively()
                java.io.File(context.filesDir, "site_icons").deleteRecursively()
            } catch (_: Throwable) {}
        }
        // Start the WeTrakr sync.
        WeTrakrSync.start()
        // Sync the adult-content filter.
        ContentFilter.syncAdult()

        // A profile switch repaints the new profile's theme, refreshes the profile UI and
        // makes the plugin/add-on lists re-read.
        Profiles.onChange {
            ThemeState.load()
            ProfileUi.refresh()
            PluginManager.bumpVersion()
        }
        // A change to the installed Stremio add-ons also bumps the plugin version.
        StremioAddons.onChange { PluginManager.bumpVersion() }
        // Whenever the download list changes, make sure the download service is running.
        Downloads.onChange { DownloadService.ensure(context) }

        // Registered before loadAll, so the explicit invoke after loading also bumps the plugin
        // version.
        MainActivity.afterPluginsLoadedEvent += { _: Boolean -> PluginManager.bumpVersion() }
        scope.launch {
            val failed = PluginManager.loadAll { local ->
                try { MainActivity.mainPluginsLoadedEvent.invoke(local) } catch (_: Throwable) {}
            }
            if (failed.isNotEmpty()) Log.w("plugins", "Failed: ${failed.keys}")
            // Fire the library's own hook now that plugins are loaded.
            try { MainActivity.afterPluginsLoadedEvent.invoke(true) } catch (_: Throwable) {}
            try { Downloads.init() } catch (_: Throwable) {}
            // Pre-install the default Stremio add-ons.
            try { StremioAddons.preinstall() } catch (_: Throwable) {}
            CloudBackup.startAuto()
            // Startup auto-tasks run a beat after launch so they don't compete with the plugin
            // loader / first paint.
            delay(20_000)
            startupChecks()
        }
    }

    /** True when the device has an active network. Best-effort: assumes online when it can't tell. */
    fun online(): Boolean = try {
        val cm = context.getSystemService(android.net.ConnectivityManager::class.java)
        // A missing ConnectivityManager yields null, which counts as online; no active network
        // yields null capabilities, which counts as offline.
        cm?.let { it.getNetworkCapabilities(it.activeNetwork)
            ?.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) == true } != false
    } catch (_: Throwable) { true }

    // ---- Layout routing ---------------------------------------------------------------------

    /** Resolved layout mode: an explicit phone/tv override wins, else auto-detect (cached once). */
    val isTv: Boolean by lazy {
        when (Settings.layout) {
            "tv" -> true
            "phone" -> false
            else -> detectTv()
        }
    }

    /** The same as [isTv], for the callers that call it. */
    @JvmName("isTvLayout") fun isTv(): Boolean = isTv

    fun detectTv(): Boolean {
        val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return uiMode.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            // A device without a touchscreen is treated as a TV
            !context.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
    }

    /**
     * Run the app's startup auto-tasks: auto-update extensions, install missing ones and check
     * for an app update, each gated by a Settings switch. Each step is isolated so a failure
     * never blocks the next.
     */
    private suspend fun startupChecks() {
        if (Settings.autoUpdateExtensions) {
            // A failing update yields null here, so it shows no toast and does not stop the next
            // step.
            runCatching { PluginManager.updateAll() }.getOrNull()?.takeIf { it.isNotEmpty() }
                ?.let { toast("Updated ${it.joinToString()}") }
        }
        if (Settings.autoInstallExtensions) {
            runCatching { PluginManager.installMissing(true) }.getOrNull()
                ?.takeIf { it.isNotEmpty() }?.let { toast("Installed ${it.size} new extension(s)") }
        }
        // 20 * 3_600_000 ms = 72,000,000 ms, so update checks run at most once every 20 hours.
        if (Settings.checkUpdates && System.currentTimeMillis() - Updates.getLastCheck() > 20 * 3_600_000L) {
            // Stamped before checking, so a failed or skipped check still waits the full 20 hours.
            Updates.setLastCheck(System.currentTimeMillis())
            val cur = runCatching {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            }.getOrNull() ?: return
            // Created and set on the main thread, as the UI's other state is: never mid-composition.
            runCatching { Updates.check(cur) }.getOrNull()
                ?.let { withContext(Dispatchers.Main) { UpdateState.available = it } }
        }
    }

    /**
     * Show a message through the library's CommonActivity.showToast, recording it as a step in
     * the glitch report.
     */
    fun toast(message: String) {
        // Recorded before the toast, so the step is kept even if showing the toast throws.
        GlitchReport.step("Message: $message")
        CommonActivity.showToast(message)
    }

}
