/*
 * Holds one calendar day's stress score with fitness, fatigue and form, overall and for running.
 */
package com.torneren.app.data

import java.time.LocalDate

data class FitnessDay(
    val date: LocalDate,
    val tss: Int,
    val fitness: Double,
    val fatigue: Double,
    val form: Double,
    val runTss: Int,
    val runFitness: Double,
    val runFatigue: Double,
    val runForm: Double,
)
