package com.torneren.app.workout

import com.torneren.app.t
import kotlin.math.roundToInt

/** Power and heart-rate zones and their tables. */
object Zones {
    val powerNames = listOf("Active recovery", "Endurance", "Tempo", "Threshold", "VO2max", "Anaerobic", "Neuromuscular")
    private val powerLimits = doubleArrayOf(0.55, 0.75, 0.90, 1.05, 1.20, 1.50) // zone upper boundaries, share of FTP
    val hrNames = listOf("Recovery", "Endurance", "Tempo", "Threshold", "Maximum")
    private val hrLimits = doubleArrayOf(0.60, 0.70, 0.80, 0.90) // upper boundaries of zones 1–4, share of heart-rate reserve
    val colors = listOf(
        0xFF8A8F98L, 0xFF3B8FF0L, 0xFF3FB950L, 0xFFE3B341L,
        0xFFF0883EL, 0xFFF85149L, 0xFFB15DFFL,
    )

    fun powerZone(watts: Int, ftp: Int): Int {
        // FTP is floored at 1 to avoid division by zero. At FTP 250, 250 W gives r = 1.0 → index
        // 3, because boundaries are inclusive.
        val r = watts.toDouble() / ftp.coerceAtLeast(1)
        for ((i, limit) in powerLimits.withIndex()) if (r <= limit) return i
        // Above 150% of FTP the result is 6, the last power zone.
        return powerLimits.size
    }

    /**
     * Max 190, resting 50, share 0.60 → 50 + 140 × 0.6 = 134 bpm.
     */
    private fun hrAt(share: Double, max: Int, resting: Int): Int =
        (resting + (max - resting) * share).roundToInt() // Karvonen: between resting and HRmax

    fun hrZone(hr: Int, max: Int, resting: Int): Int {
        for ((i, limit) in hrLimits.withIndex()) if (hr <= hrAt(limit, max, resting)) return i
        return hrLimits.size
    }

    // rows of a zone table: the translated zone label and its range in the given unit
    private fun table(names: List<String>, limits: List<Int>, unit: String): List<Pair<String, String>> =
        names.mapIndexed { i, name ->
            val range = when (i) {
                // Needs exactly one more name than limits. Each limit belongs to the lower zone,
                // so the next zone starts one above it. At FTP 200, Z2 reads "111 – 150 W".
                0 -> t("up to {0} {1}", limits[0], unit)
                names.size - 1 -> t("over {0} {1}", limits[i - 1], unit)
                else -> "${limits[i - 1] + 1} – ${limits[i]} $unit"
            }
            "Z${i + 1}  ${t(name)}" to range
        }

    fun powerTable(ftp: Int): List<Pair<String, String>> =
        table(powerNames, powerLimits.map { (ftp * it).roundToInt() }, "W")

    fun hrTable(max: Int, resting: Int): List<Pair<String, String>> =
        table(hrNames, hrLimits.map { hrAt(it, max, resting) }, "bpm")
}
