/*
 * Gathers direct calls to platform classes and methods from newer Android API levels into one
 * object. Calling code reaches them through plain functions. Each function forwards its arguments
 * unchanged to one constructor or method and returns the result. Nothing here checks the API
 * level, so that check falls to the caller. The dynamics-processing helpers fit together: build a
 * Config with the builder, then pass it to newDynamicsProcessing along with the variant and
 * channel count.
 */
package io.github.zenvevio.cloudstream

import android.app.Notification
import android.app.NotificationChannel
import android.app.PictureInPictureParams
import android.graphics.RuntimeShader
import android.media.audiofx.DynamicsProcessing
import android.window.OnBackInvokedDispatcher

/** Thin wrappers around platform constructors and calls from newer API levels. */
object ApiModelOutline0 {

    fun createNotificationChannel(
        id: String, name: CharSequence, importance: Int,
    ): NotificationChannel = NotificationChannel(id, name, importance)

    fun newPictureInPictureParamsBuilder(): PictureInPictureParams.Builder =
        PictureInPictureParams.Builder()

    fun createRuntimeShader(source: String): RuntimeShader = RuntimeShader(source)

    /**
     * Arguments go to the platform builder in the same order. The band counts given here fix how
     * many bands each stage of the resulting Config holds.
     */
    fun newDynamicsProcessingConfigBuilder(
        variant: Int,
        channelCount: Int,
        preEqInUse: Boolean,
        preEqBandCount: Int,
        mbcInUse: Boolean,
        mbcBandCount: Int,
        postEqInUse: Boolean,
        postEqBandCount: Int,
        limiterInUse: Boolean,
    ): DynamicsProcessing.Config.Builder = DynamicsProcessing.Config.Builder(
        variant, channelCount, preEqInUse, preEqBandCount, mbcInUse, mbcBandCount,
        postEqInUse, postEqBandCount, limiterInUse,
    )

    fun newDynamicsProcessingLimiter(
        inUse: Boolean,
        enabled: Boolean,
        linkGroup: Int,
        attackTime: Float,
        releaseTime: Float,
        ratio: Float,
        threshold: Float,
        postGain: Float,
    ): DynamicsProcessing.Limiter = DynamicsProcessing.Limiter(
        inUse, enabled, linkGroup, attackTime, releaseTime, ratio, threshold, postGain,
    )

    fun newDynamicsProcessingMbcBand(
        inUse: Boolean,
        cutoffFrequency: Float,
        attackTime: Float,
        releaseTime: Float,
        ratio: Float,
        threshold: Float,
        kneeWidth: Float,
        noiseGateThreshold: Float,
        expanderRatio: Float,
        preGain: Float,
        postGain: Float,
    ): DynamicsProcessing.MbcBand = DynamicsProcessing.MbcBand(
        inUse, cutoffFrequency, attackTime, releaseTime, ratio, threshold,
        kneeWidth, noiseGateThreshold, expanderRatio, preGain, postGain,
    )

    fun newDynamicsProcessing(
        variant: Int, channelCount: Int,
        config: DynamicsProcessing.Config,
    ): DynamicsProcessing = DynamicsProcessing(variant, channelCount, config)

    /**
     * Reads the activity's onBackInvokedDispatcher property through the platform getter.
     */
    fun getActivityBackInvokedDispatcher(
        activity: YouTubeActivity,
    ): OnBackInvokedDispatcher = activity.onBackInvokedDispatcher

    /**
     * Uses the three-argument startForeground overload, which takes a foreground service type and
     * has no counterpart on older API levels.
     */
    fun startDownloadForeground(
        service: DownloadService,
        id: Int,
        notification: Notification,
        foregroundServiceType: Int,
    ) {
        service.startForeground(id, notification, foregroundServiceType)
    }

    /**
     * Passes flags to the int overload of stopForeground rather than the older boolean one.
     */
    fun stopDownloadForeground(service: DownloadService, flags: Int) {
        service.stopForeground(flags)
    }

    /**
     * Same forwarding as the download variant, typed to MusicService so each service has its own
     * entry point.
     */
    fun startMusicForeground(
        service: MusicService,
        id: Int,
        notification: Notification,
        foregroundServiceType: Int,
    ) {
        service.startForeground(id, notification, foregroundServiceType)
    }

    /**
     * Mirrors stopDownloadForeground for MusicService, again using the int-flags overload.
     */
    fun stopMusicForeground(service: MusicService, flags: Int) {
        service.stopForeground(flags)
    }

    fun noOp7() {
    }

    fun noOp6() {
    }

    fun noOp5() {
    }

    fun noOp4() {
    }

    fun noOp3() {
    }

    fun noOp2() {
    }

    fun noOp1() {
    }
}
