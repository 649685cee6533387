/*
 * Holds a plan's settings as an immutable value with equality, ride fields first and run-prefixed
 * fields after.
 */
package com.torneren.app.coach

/**
 * Only goal through eventDate must be passed; every other field has a default, and eventDate,
 * currentHours and runCurrentHours may be null.
 */
data class CoachPlan(val goal: String, val level: String, val days: List<Boolean>, val longDay: Int, val weekdayMinutes: Int, val longMinutes: Int, val weeks: Int, val rampTest: Boolean, val startDate: String, val eventDate: String?, val currentHours: Double? = null, val sport: String = "ride", val mainSport: String = "equal", val runGoal: String = "fitness", val runLevel: String = "intermediate", val runDays: List<Boolean> = emptyList(), val runLongDay: Int = 6, val runWeekdayMinutes: Int = 40, val runLongMinutes: Int = 75, val runCurrentHours: Double? = null, val twoSessionDays: Boolean = false)
