package io.github.zenvevio.cloudstream

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import kotlin.math.sqrt

/**
 * Accelerometer shake detector using TYPE_ACCELEROMETER (raw). A "jolt" is
 * total acceleration of at least 2.7 g. Three jolts within 1.2 s is a shake.
 * 5 s cooldown after a shake is reported.
 */
class ShakeToReport(private val activity: Activity) : SensorEventListener {

    private val sensors = activity.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val jolts = ArrayDeque<Long>()
    private var lastReport = 0L

    fun start() {
        // Not used on TV.
        if (App.isTv || !Settings.shakeToReport) return
        sensors?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            sensors?.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
    }

    fun stop() { sensors?.unregisterListener(this) }

    override fun onSensorChanged(e: SensorEvent) {
        // Magnitude includes gravity: (0, 0, 9.81) gives 1.0 g.
        val g = Triple(e.values[0], e.values[1], e.values[2])
            .let { sqrt(it.first * it.first + it.second * it.second + it.third * it.third) } /
            SensorManager.GRAVITY_EARTH
        val now = SystemClock.elapsedRealtime()

        if (shake(g, now)) {
            // Cooldown starts even when a draft already exists and no report opens.
            lastReport = now
            if (GlitchReport.draft == null) GlitchReport.start(activity)
        }
    }

    /**
     * Folds one sample (acceleration in g, timestamp in ms) into the shake
     * detector and returns true when a shake is detected.
     *
     * - samples within 150 ms of the last counted jolt are ignored, so one
     *   fling spanning several samples counts only once;
     * - jolts older than 1.2 s drop out of the window;
     * - nothing counts within 5 s of the last reported shake.
     */
    internal fun shake(g: Float, now: Long): Boolean {
        // A resting device reads about 1 g, so a jolt needs roughly 1.7 g beyond gravity;
        // lastReport starts at 0, so the cooldown only bites after a report.
        if (g < 2.7f || now - lastReport < 5_000) return false
        // Debounce: one fling spans several samples but counts as a single jolt.
        if (jolts.lastOrNull()?.let { now - it < 150 } == true) return false
        jolts.addLast(now)
        // The window is measured back from the newest jolt, after adding it.
        while (jolts.isNotEmpty() && now - jolts.first() > 1_200) jolts.removeFirst()
        if (jolts.size >= 3) {
            // Clearing means the next shake needs three fresh jolts.
            jolts.clear()
            return true
        }
        return false
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
