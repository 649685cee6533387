package com.torneren.app.workout

import kotlin.math.abs

/**
 * Interval segmentation cues as a pure function of the step timeline.
 *
 * In the last [COUNTDOWN] seconds of a step of at least [MIN_STEP_FOR_COUNTDOWN]
 * seconds, a [Beep.SHORT] when the next step changes level. At the very start
 * of a segment: a [Beep.LONG] when it changes level (a different % FTP, or
 * enters/leaves a rest), silence otherwise.
 */
object IntervalBeeps {
    /** Countdown window before a level change, in seconds. */
    const val COUNTDOWN = 3
    /** Shortest step, in seconds, that gets a countdown. */
    const val MIN_STEP_FOR_COUNTDOWN = 10

    /** The cue due at [position] of [steps], or null. */
    fun at(steps: List<Step>, position: Int): Beep? {
        var t = 0
        steps.forEachIndexed { i, s ->
            val segStart = t
            val segEnd = t + s.duration
            t = segEnd
            // Segments ending at or before position are skipped, so a zero-length step is never
            // cued.
            if (position >= segEnd) return@forEachIndexed
            // Segment start: a change of level cues LONG; anything else stays silent.
            if (position == segStart) {
                // The first step has no predecessor, so it never cues LONG.
                return if (i > 0 && changes(steps[i - 1], s)) Beep.LONG else null
            }
            // Countdown into the next segment, only when it changes level.
            val nextDelta = segEnd - position
            val next = steps.getOrNull(i + 1) ?: return null
            return when {
                // For a 60 s step ending at 60 before a change, SHORT sounds at 57, 58 and 59.
                nextDelta <= COUNTDOWN && s.duration >= MIN_STEP_FOR_COUNTDOWN &&
                    changes(s, next) -> Beep.SHORT
                else -> null
            }
        }
        // This is reached only with no steps or with a position at or past the total duration.
        return null
    }

    /** A real level change: in/out of a rest, or at least 1% of FTP. */
    private fun changes(from: Step, to: Step) =
        from.free != to.free || abs(from.end - to.start) >= 0.01
}
