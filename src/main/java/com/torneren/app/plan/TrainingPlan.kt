package com.torneren.app.plan

import java.time.LocalDate
import java.util.UUID

/** A saved training plan. */
class TrainingPlan(
    val id: String = UUID.randomUUID().toString(),
    var name: String = "",
    var description: String = "",
    var start: String = "", // ISO yyyy-MM-dd
    val weeks: MutableList<PlanWeek> = mutableListOf(),
    // Completion state: "w:d", or "w:d:2" for the second session.
    val done: MutableSet<String> = mutableSetOf(),
    val coachChangedAt: Long? = null,
) {
    /**
     * An empty or malformed start gives null, so dateOf and locate also return null.
     */
    fun startDate(): LocalDate? = runCatching { LocalDate.parse(start) }.getOrNull()

    fun dateOf(week: Int, day: Int): LocalDate? = startDate()?.plusDays((week * 7 + day).toLong())

    /** Maps a real date back to a plan slot; null outside the block. */
    fun locate(date: LocalDate): Pair<Int, Int>? {
        val start = startDate() ?: return null
        val index = (date.toEpochDay() - start.toEpochDay()).toInt()
        if (index < 0 || index >= weeks.size * 7) return null
        // Example: 9 days after the start gives week 1, day 2.
        return index / 7 to index % 7
    }

    fun sessions(): Int = weeks.sumOf { it.sessions() }

    /** Copies the weeks into a new plan with a fresh id, no start date and no completion state. */
    fun copy(): TrainingPlan = TrainingPlan(
        name = name, description = description,
        weeks = weeks.map { PlanWeek(it.label, it.days.copyOf(), it.daySports.copyOf(), it.days2.copyOf(), it.coachBreak) }
            .toMutableList(),
    )

    companion object {
        // This must build the same strings that are stored in done.
        fun key(week: Int, day: Int, second: Boolean = false): String =
            if (second) "$week:$day:2" else "$week:$day"
    }
}
