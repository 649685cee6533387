/*
 * Draws a workout's power profile on a Compose canvas, with helpers for time text and zone
 * colours. Steps are laid end to end on the x axis by running duration over the workout total, and
 * y maps a fraction of FTP to height under a ceiling `top`. Fixed steps become filled trapezoids
 * and free steps translucent grey blocks up to half height. A dashed FTP line, recorded power and
 * a position marker are drawn over them, in that order.
 */
package com.torneren.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import com.torneren.app.workout.Sample
import com.torneren.app.workout.Workout

/**
 * Negative input clamps to zero; 3725 gives "1:02:05" and 125 gives "2:05".
 */
fun formatTime(seconds: Int): String {
    val s = seconds.coerceAtLeast(0)
    val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
}

/** Color by fraction of FTP, zone-style palette. */
fun zoneColor(fraction: Double): Color = when {
    // Branches are tested in order, so each lower bound is the previous upper one; 0.95 falls to
    // yellow.
    fraction < 0.60 -> Color(0xFF8A8F98) // Z1 grey
    fraction < 0.76 -> Color(0xFF3B8EEA) // Z2 blue
    fraction < 0.90 -> Color(0xFF3FB950) // Z3 green
    fraction < 1.05 -> Color(0xFFE3B341) // Z4 yellow
    fraction < 1.20 -> Color(0xFFF0883E) // Z5 orange
    else -> Color(0xFFF85149)           // Z6+ red
}

/**
 * Workout profile. [intensity] (%) scales the step heights. When [ftp] is set, [samples]
 * are drawn as a power line relative to FTP; [position] is drawn as a vertical marker.
 */
@Composable
fun WorkoutChart(
    workout: Workout, modifier: Modifier = Modifier, position: Int? = null,
    samples: List<Sample> = emptyList(), ftp: Int = 0, intensity: Int = 100
) {
    Canvas(modifier) {
        // At least 1 keeps x() from dividing by zero on an empty workout.
        val total = workout.total.coerceAtLeast(1).toFloat()
        val scale = intensity / 100f
        // Leaves 15% headroom over the highest scaled step, never below 1.30; a 1.2 peak at 100%
        // gives 1.38.
        val top = maxOf(1.30f, 1.15f * (workout.steps.maxOf { maxOf(it.start, it.end) }.toFloat()) * scale)
        fun x(t: Float) = t / total * size.width
        // Values above `top` clip to the top edge.
        fun y(p: Float) = size.height * (1f - (p / top).coerceIn(0f, 1f))

        var t = 0
        for (s in workout.steps) {
            if (s.free) {
                drawRect(
                    color = Color(0x558A8F98),
                    topLeft = Offset(x(t.toFloat()), y(0.5f)),
                    size = Size(x((t + s.duration).toFloat()) - x(t.toFloat()), size.height - y(0.5f))
                )
            } else {
                val path = Path().apply {
                    moveTo(x(t.toFloat()), size.height)
                    lineTo(x(t.toFloat()), y(s.start.toFloat() * scale))
                    lineTo(x((t + s.duration).toFloat()), y(s.end.toFloat() * scale))
                    lineTo(x((t + s.duration).toFloat()), size.height)
                    close()
                }
                drawPath(path, zoneColor(((s.start + s.end) / 2).toDouble()))
            }
            // `t` is the running start time in seconds for the next step.
            t += s.duration
        }
        // FTP line
        drawLine(
            Color(0x99FFFFFF), Offset(0f, y(1f)), Offset(size.width, y(1f)), strokeWidth = 2f,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f), 0f)
        )
        // Recorded power so far
        if (ftp > 0 && samples.size > 1) {
            val path = Path()
            // Null power is drawn as zero, and power is divided by ftp to match the step scale.
            samples.forEachIndexed { i, s ->
                val px = x(s.pos.toFloat()); val py = y((s.power ?: 0).toFloat() / ftp)
                if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
            }
            drawPath(path, Color.White, style = Stroke(width = 3f))
        }
        // Playback position marker.
        position?.let {
            val px = x(it.toFloat())
            drawLine(Color.White, Offset(px, 0f), Offset(px, size.height), strokeWidth = 4f)
        }
    }
}
