/*
 * Picks one memory level, either from settings or from total RAM and the low-RAM flag, and derives
 * every cache, buffer and parallelism figure from it each time one is read, so a settings change
 * applies at the next read. trim releases image, avatar and metadata caches, and a deep trim also
 * drops titles and engine sessions. install hooks the system's trim callbacks and starts a
 * heap-polling daemon thread, and both of them call trim.
 */
package io.github.zenvevio.cloudstream

import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.util.Log
import coil3.SingletonImageLoader
import io.github.zenvevio.cloudstream.ui.AvatarPictures

/**
 * Memory control.
 *
 * One level is chosen for the device, and every cache size is taken from that level.
 */
object Memory {

    /** How big the caches are allowed to get. */
    enum class Level(val label: String) { SAVER("Saver"), BALANCED("Balanced"), PERFORMANCE("Performance") }

    /** Total device memory, in MB; 0 if it cannot be read. */
    val deviceMb: Long by lazy {
        runCatching {
            val am = App.context.getSystemService(ActivityManager::class.java)
            val info = ActivityManager.MemoryInfo().also(am!!::getMemoryInfo)
            // Dividing by 2^20 turns bytes into MB, so 4294967296 bytes gives 4096.
            info.totalMem / (1L shl 20)
        }.getOrDefault(0L)
    }

    /** Whether the system reports this as a low-RAM device; false if it cannot be read. */
    private val lowRamFlag: Boolean by lazy {
        runCatching { App.context.getSystemService(ActivityManager::class.java)!!.isLowRamDevice }
            .getOrDefault(false)
    }

    val automatic: Level
        get() = when {
            // Both ranges start at 1, so a failed read of 0 falls through to PERFORMANCE unless
            // the low-RAM flag is set; for example, 3000 MB gives BALANCED.
            lowRamFlag || deviceMb in 1..2600 -> Level.SAVER
            deviceMb in 1..4600 -> Level.BALANCED
            else -> Level.PERFORMANCE
        }

    /** The level from the settings, or [automatic] when none is set or it is not a known level. */
    val level: Level
        get() = Settings.memoryMode.takeIf(String::isNotBlank)
            ?.let { runCatching { Level.valueOf(it) }.getOrNull() }
            ?: automatic

    val saver: Boolean get() = level == Level.SAVER

    /** Image memory cache size, as a fraction. */
    val imageCachePercent: Double get() = when (level) {
        Level.SAVER -> 0.08; Level.BALANCED -> 0.15; Level.PERFORMANCE -> 0.22
    }

    /** Player buffer size, in MB. */
    val bufferMb: Int get() = when (level) {
        Level.SAVER -> 40; Level.BALANCED -> 96; Level.PERFORMANCE -> 200
    }

    /** Titles kept in memory. */
    val titlesKept: Int get() = when (level) {
        Level.SAVER -> 15; Level.BALANCED -> 40; Level.PERFORMANCE -> 80
    }

    /** Metadata entries kept in memory. */
    val metadataKept: Int get() = when (level) {
        Level.SAVER -> 300; Level.BALANCED -> 1000; Level.PERFORMANCE -> 2000
    }

    /** Avatar cache size, in bytes. */
    val avatarBytes: Int get() = when (level) {
        // The level's number is multiplied by 1048576, so BALANCED gives 8388608 bytes.
        Level.SAVER -> 3; Level.BALANCED -> 8; Level.PERFORMANCE -> 16
    } * (1 shl 20)

    /** How many loads run at once: 2 when saving, otherwise the core count within 2..4. */
    val loadParallelism: Int
        get() = if (level == Level.SAVER) 2
        else Runtime.getRuntime().availableProcessors().coerceIn(2, 4)

    // --- enforcement ---------------------------------------------------------------------

    /** Frees cached memory; a deep trim clears the image cache instead of halving it. */
    fun trim(deep: Boolean) {
        runCatching {
            SingletonImageLoader.get(App.context).memoryCache?.apply {
                // A light trim halves the current size, so 60 MB cached drops to 30 MB.
                if (deep) clear() else trimToSize(size / 2)
            }
        }

        // Avatars are cleared on light trims as well as deep ones.
        runCatching { AvatarPictures.clear() }
        runCatching { Metadata.trimMemory() }
        // Deep trims also drop titles and engine sessions.
        if (deep) {
            runCatching { Titles.trim() }
            runCatching { Engine.trimSessions() }
        }

        Log.i(
            "memory",
            "trimmed (${if (deep) "deep" else "light"}): ${usedMb()} MB of ${maxMb()} MB in use",
        )
    }

    /** Frees what a newly chosen [level] no longer keeps; its sizes apply from the next read. */
    fun applyLevel(level: Level) = trim(deep = level == Level.SAVER)

    /** Heap in use by this app, in MB. */
    fun usedMb(): Long {
        val rt = Runtime.getRuntime()
        // Allocated heap minus its free part gives the bytes actually in use.
        return (rt.totalMemory() - rt.freeMemory()) / (1L shl 20)
    }

    /** This app's heap ceiling, in MB. */
    fun maxMb(): Long = Runtime.getRuntime().maxMemory() / (1L shl 20)

    /** Installs the watchers once; later calls do nothing. */
    fun install() {
        if (installed) return
        // The flag is set before anything is registered, so a repeated call returns at the check
        // above.
        installed = true

        // React to the system's trim requests, by how severe they are.
        App.context.registerComponentCallbacks(object : ComponentCallbacks2 {
            override fun onConfigurationChanged(newConfig: Configuration) = Unit
            @Deprecated("Deprecated in Java")
            override fun onLowMemory() = trim(deep = true)
            override fun onTrimMemory(level: Int) {
                when {
                    // The first matching branch wins. For example, TRIM_MEMORY_MODERATE is at
                    // least TRIM_MEMORY_BACKGROUND, so it trims deeply only in saver mode, and
                    // UI_HIDDEN trims lightly only in saver mode.
                    level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE ||
                        level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> trim(deep = true)
                    level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND ||
                        level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> trim(deep = saver)
                    level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN && saver -> trim(deep = false)
                }
            }
        })

        // Every 30 seconds: trim when the heap passes 80% of its ceiling, deeply past 90%.
        Thread({
            while (true) {
                // An interrupted sleep is swallowed, so the loop keeps polling.
                runCatching { Thread.sleep(30_000) }
                val used = usedMb()
                val max = maxMb()
                // With a 512 MB ceiling, it trims above 409.6 MB and trims deeply above 460.8 MB;
                // the max > 0 check skips a zero ceiling.
                if (max > 0 && used > max * 0.80) trim(deep = used > max * 0.90)
            }
        }, "memory-watch").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }.start()
    }

    /**
     * Volatile makes the flag's write visible to callers on other threads.
     */
    @Volatile
    private var installed = false
}
