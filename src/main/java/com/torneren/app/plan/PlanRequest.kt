package com.torneren.app.plan

import java.time.LocalDate

/** Everything the plan generator needs. */
data class PlanRequest(
    val goal: Goal = Goal.FTP,
    val level: Level = Level.INTERMEDIATE,
    /** Training days, one flag per weekday; false = rest. */
    val days: List<Boolean> = listOf(false, true, false, true, false, true, false),
    val longDay: Int = 5,
    val weekdayMinutes: Int = 60,
    val longMinutes: Int = 90,
    val weeks: Int = 8,
    val rampTest: Boolean = true,
    val eventDay: Int? = null,
    val eventLabel: String = "",
    /** Current training hours per week, if known. */
    val currentHours: Double? = null,
    /** Sport id; defaults to "ride". */
    val sport: String = "ride",
    /** Main sport emphasis; defaults to "equal". */
    val mainSport: String = "equal",
    val runGoal: RunGoal = RunGoal.FITNESS,
    val runLevel: Level = Level.INTERMEDIATE,
    val runDays: List<Boolean> = listOf(false, true, false, true, false, false, true),
    val runLongDay: Int = 6,
    val runWeekdayMinutes: Int = 40,
    val runLongMinutes: Int = 75,
    val runCurrentHours: Double? = null,
    val twoSessionDays: Boolean = false,
    /** Explicit plan start date; null if not set. */
    val startDate: LocalDate? = null,
    /** Races in the plan; empty by default. */
    val races: List<Race> = emptyList(),
)
