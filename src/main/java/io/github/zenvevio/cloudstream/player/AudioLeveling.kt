/*
 * Wraps the audio session in a compressor followed by a limiter, and removes them again on
 * request. vlc turns the strength into threshold, ratio and makeup gain. attach builds a
 * two-channel effect from those values, enables it and returns it as Any?, so callers never touch
 * API 28 types. Pass that same handle to release.
 */
package io.github.zenvevio.cloudstream.player

import android.media.audiofx.DynamicsProcessing
import android.os.Build

/**
 * Audio Leveling — dynamic-range compression via Android's [DynamicsProcessing] post-effect,
 * followed by a limiter. It levels the whole mix of the audio session it is attached to.
 *
 * The strength slider maps to a compression profile: 1 → −18 dB/2:1, 3 → −30 dB/8:1,
 * anything else → −24 dB/4:1.
 */
object AudioLeveling {

    // Compression profiles by strength.
    fun vlc(strength: Int): Triple<Int, Int, Int> = when (strength) {
        1 -> Triple(-18, 2, 5)   // threshold dB, ratio, makeup gain dB
        // Makeup gain rises with the profile's depth: 5, 9 and then 13 dB.
        3 -> Triple(-30, 8, 13)
        else -> Triple(-24, 4, 9)
    }

    /**
     * Register a [DynamicsProcessing] post-effect on [session] tuned to [strength], and
     * return the handle for [release]. Returns null where unsupported (pre-28) or when the
     * effect cannot be created.
     */
    fun attach(session: Int, strength: Int): Any? {
        // DynamicsProcessing exists from API 28 only, so older devices get null and play without
        // leveling.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
        // Any exception while building or creating the effect becomes null rather than stopping
        // playback.
        return runCatching {
            val (threshold, ratio, makeupGain) = vlc(strength)
            // Pre and post EQ are off with zero bands, and one MBC band is used.
            val builder = DynamicsProcessing.Config.Builder(
                DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
                /* channelCount = */ 2,
                /* preEqInUse = */ false, 0,
                /* mbcInUse = */ true, 1,
                /* postEqInUse = */ false, 0,
                /* limiterInUse = */ true,
            )
            val config = builder.build()
            val effect = DynamicsProcessing(0, session, config).apply {
                for (channel in 0 until 2) {
                    // With its cutoff at 20 kHz, the single band spans the audible range and works
                    // as a whole-mix compressor.
                    setMbcBandAllChannelsTo(
                        0,
                        DynamicsProcessing.MbcBand(
                            /* inUse = */ true,
                            /* cutoffFrequency = */ 20_000f,
                            /* attackTime = */ 10f,
                            /* releaseTime = */ 200f,
                            /* ratio = */ ratio.toFloat(),
                            /* threshold = */ threshold.toFloat(),
                            /* kneeWidth = */ 6f,
                            /* noiseGateThreshold = */ -90f,
                            /* expanderRatio = */ 1f,
                            /* preGain = */ 0f,
                            /* postGain = */ makeupGain.toFloat(),
                        ),
                    )
                    // The limiter at −2 dB and 10:1 catches peaks raised by the makeup gain, such
                    // as the extra 13 dB at strength 3.
                    setLimiterAllChannelsTo(
                        DynamicsProcessing.Limiter(
                            /* inUse = */ true,
                            /* enabled = */ true,
                            /* linkGroup = */ 0,
                            /* attackTime = */ 1f,
                            /* releaseTime = */ 60f,
                            /* ratio = */ 10f,
                            /* threshold = */ -2f,
                            /* postGain = */ 0f,
                        )
                    )
                }
                // The effect is switched on only after the band and limiter are set.
                enabled = true
            }
            effect
        }.getOrNull()
    }

    /** Tear down a handle returned by [attach]. Safe to call with null. */
    fun release(effect: Any?) {
        // This matches the guard in attach, which returns only null below API 28.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        runCatching {
            (effect as? DynamicsProcessing)?.apply {
                enabled = false
                release()
            }
        }
    }
}
