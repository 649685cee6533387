package com.torneren.app.workout

import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.tanh

/**
 * The interval tone: a [FREQUENCY] Hz sine with a ~5 ms attack/release,
 * soft-clipped by tanh for a punchy edge, after [LEAD_MS] of silence.
 */
object BeepSound {
    const val SAMPLE_RATE = 44100
    const val FREQUENCY = 2600
    /** Silence before the tone, in milliseconds. */
    const val LEAD_MS = 200
    private const val FADE_MS = 5
    private const val DRIVE = 3.0
    private const val LEVEL = 0.95

    fun durationMs(kind: Beep) = if (kind == Beep.LONG) 600 else 220

    /** The PCM samples for a [toneMs] beep: [LEAD_MS] of silence, then the tone. */
    fun samples(toneMs: Int, rate: Int = SAMPLE_RATE): ShortArray {
        // At 44100 Hz the lead is 8820 silent samples, and a 600 ms tone adds 26460.
        val lead = rate * LEAD_MS / 1000
        val n = rate * toneMs / 1000
        // This is 220 samples at 44100 Hz, kept at least 1 so the envelope never divides by zero.
        val fade = (rate * FADE_MS / 1000).coerceAtLeast(1)
        val sat = tanh(DRIVE)
        val out = ShortArray(lead + n)
        for (i in 0 until n) {
            val env = minOf(1.0, minOf(i / fade.toDouble(), (n - 1 - i) / fade.toDouble()))
            // Dividing by tanh(DRIVE) brings the clipped peak back to 1.0, so LEVEL alone sets the
            // loudness.
            val s = tanh(sin(2.0 * PI * FREQUENCY * i / rate) * DRIVE) / sat
            out[lead + i] = (Short.MAX_VALUE * (s * env * LEVEL)).toInt().toShort()
        }
        return out
    }
}
