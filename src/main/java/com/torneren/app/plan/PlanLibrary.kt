/*
 * Builds a fixed catalogue of training-plan templates, each pairing a display name and summary
 * with a PlanRequest. The list is created when the object is first used, but no plan is generated
 * then. A template's plan is produced by PlanGenerator only when its plan property is first read,
 * and its name and description are then overwritten with the template's own text. The helper tpl
 * turns a list of weekday indexes into the seven-slot day mask the request expects.
 */
package com.torneren.app.plan

/**
 * Ready-made plans. Each one is generated from its [PlanRequest] by [PlanGenerator]
 * the first time it is read.
 */
object PlanLibrary {

    class Template(val name: String, val summary: String, private val request: PlanRequest) {
        /**
         * Lazy means generation runs once per template; later reads return the same cached
         * TrainingPlan object rather than a fresh one.
         */
        val plan: TrainingPlan by lazy {
            PlanGenerator.generate(request).apply {
                // The label is required because inside apply a bare name refers to the plan's own
                // property, so this@Template reaches the template's name and summary instead.
                this.name = this@Template.name
                description = this@Template.summary
            }
        }
    }

    /**
     * Templates keep the order written here.
     */
    val all: List<Template> = listOf(

        // Beginner
        tpl("First Steps – 6 weeks", "For riders new to structured training: three rides a week, gentle progression.",
            Goal.FITNESS, Level.BEGINNER, 6, listOf(1, 3, 5), longDay = 5, weekdayMinutes = 45, longMax = 60),

        // FTP Builder
        tpl("Time-Crunched 30 – 6 weeks", "Four 30-minute sessions on weekdays and one hour at the weekend.",
            Goal.FTP, Level.INTERMEDIATE, 6, listOf(0, 1, 3, 5), longDay = 5, weekdayMinutes = 30, longMax = 60),

        tpl("FTP Builder – low volume", "8 weeks, three rides a week: sweet spot, then threshold and VO2max.",
            Goal.FTP, Level.INTERMEDIATE, 8, listOf(1, 3, 5), longDay = 5, weekdayMinutes = 60, longMax = 90),

        tpl("FTP Builder – mid volume", "8 weeks, four rides a week with a two-hour weekend ride.",
            Goal.FTP, Level.INTERMEDIATE, 8, listOf(1, 2, 3, 5), longDay = 5, weekdayMinutes = 60, longMax = 120),

        tpl("FTP Builder – high volume", "12 weeks, five rides a week for experienced riders.",
            Goal.FTP, Level.ADVANCED, 12, listOf(1, 2, 3, 5, 6), longDay = 5, weekdayMinutes = 75, longMax = 180),

        // Base
        tpl("Winter Base – low volume", "8 weeks of aerobic riding and tempo, three rides a week.",
            Goal.BASE, Level.INTERMEDIATE, 8, listOf(1, 3, 6), longDay = 6, weekdayMinutes = 60, longMax = 120),

        tpl("Winter Base – high volume", "12 weeks of base training, five rides a week, long rides up to 3 hours.",
            Goal.BASE, Level.INTERMEDIATE, 12, listOf(1, 2, 3, 5, 6), longDay = 5, weekdayMinutes = 75, longMax = 180),

        // Gran Fondo
        tpl("Gran Fondo – 12 weeks", "Four rides a week; the weekend ride grows to 4 hours.",
            Goal.GRAN_FONDO, Level.INTERMEDIATE, 12, listOf(1, 3, 5, 6), longDay = 5, weekdayMinutes = 60, longMax = 240),

        tpl("Century Ride – 16 weeks", "Five rides a week for a very long day out; long rides reach 5 hours.",
            Goal.GRAN_FONDO, Level.ADVANCED, 16, listOf(1, 2, 3, 5, 6), longDay = 5, weekdayMinutes = 75, longMax = 300),

        // Climbing
        tpl("Climber – 8 weeks", "Four rides a week built around long threshold efforts.",
            Goal.CLIMBING, Level.INTERMEDIATE, 8, listOf(1, 3, 5, 6), longDay = 5, weekdayMinutes = 75, longMax = 150),

        // Racing
        tpl("Race Sharpening – 6 weeks", "Five rides a week: VO2max, anaerobic work and sprints.",
            Goal.RACING, Level.ADVANCED, 6, listOf(1, 2, 3, 5, 6), longDay = 5, weekdayMinutes = 60, longMax = 120),

        // Maintenance
        tpl("Stay Fit – 4 weeks", "Three varied rides a week to keep your fitness ticking over.",
            Goal.FITNESS, Level.INTERMEDIATE, 4, listOf(1, 3, 5), longDay = 5, weekdayMinutes = 45, longMax = 90),
    )

    /** Days: 0 = Monday … 6 = Sunday. */
    private fun tpl(
        name: String, summary: String, goal: Goal, level: Level,
        weeks: Int, days: List<Int>, longDay: Int, weekdayMinutes: Int, longMax: Int,
    ): Template {
        // Maps each day 0 to 6 to whether it appears in days, so listOf(1, 3, 5) gives [false,
        // true, false, true, false, true, false]; values outside 0 to 6 are ignored and duplicates
        // collapse.
        val mask = (0 until 7).map { it in days }
        // longDay is passed through unchanged and is never checked against days, and the request's
        // last argument is always true.
        return Template(
            name = name,
            summary = summary,
            request = PlanRequest(goal, level, mask, longDay, weekdayMinutes, longMax, weeks, true),
        )
    }
}
