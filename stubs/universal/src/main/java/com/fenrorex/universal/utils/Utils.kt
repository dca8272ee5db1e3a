// Stand-in for the host app SDK's audio helpers.
package com.fenrorex.universal.utils

import kotlin.math.log10
import kotlin.math.sqrt

object Utils {
    /** The volume of 16-bit little-endian PCM, 0 to 100: its RMS level in dB over 0..90 dB. */
    fun volumeMeasure(pcm16: ByteArray): Int {
        val samples = pcm16.size / 2
        if (samples == 0) return 0
        var sum = 0.0
        for (i in 0 until samples) {
            val sample = (pcm16[2 * i].toInt() and 0xff) or (pcm16[2 * i + 1].toInt() shl 8)
            sum += sample.toDouble() * sample
        }
        val rms = sqrt(sum / samples)
        if (rms < 1) return 0
        return (20 * log10(rms) * 100 / 90).toInt().coerceIn(0, 100)
    }
}
