package com.torneren.app.workout

import com.garmin.fit.BufferEncoder
import com.garmin.fit.DateTime
import com.garmin.fit.FileIdMesg
import com.garmin.fit.Intensity
import com.garmin.fit.Manufacturer
import com.garmin.fit.Sport
import com.garmin.fit.WktStepDuration
import com.garmin.fit.WktStepTarget
import com.garmin.fit.WorkoutMesg
import com.garmin.fit.WorkoutStepMesg
import com.torneren.app.Tr
import com.torneren.app.plan.TrainingPlan
import com.torneren.app.ui.formatTime
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/** The files the app writes: a plan as an iCalendar file, workouts as .zwo (Zwift) and .fit (Garmin). */
object Export {

    /**
     * The plan as iCalendar text (RFC 5545): one all-day event per session on its date. A plan
     * without a start date has no dates, so no events.
     * @param textOf the description of a ride session, from its workout name
     * @param runInfo the description of a run session
     */
    fun ics(plan: TrainingPlan, textOf: (String) -> String, now: Instant, runInfo: (RunWorkout) -> String): String {
        val stamp = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC).format(now)
        val lines = mutableListOf("BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//TorneRen//Training plan//EN", "CALSCALE:GREGORIAN")
        plan.weeks.forEachIndexed { w, week ->
            for (day in 0 until 7) {
                val date = plan.dateOf(w, day) ?: continue
                // The second slot counts only under a filled top slot, and holds the other sport.
                val top = week.days[day] ?: continue
                val slots = listOf(top to week.sport(day), week.days2[day] to week.secondSport(day))
                slots.forEachIndexed { slot, (name, sport) ->
                    if (name == null) return@forEachIndexed
                    val run = if (sport == "run") RunWorkouts.find(name) else null
                    val title = when {
                        run != null -> if (Tr.polish) run.namePl else run.name
                        sport == "run" -> name
                        else -> Tr.rideTitle(name)
                    }
                    val text = when {
                        run != null -> runInfo(run)
                        sport == "run" -> ""
                        else -> textOf(name)
                    }
                    lines += listOf(
                        "BEGIN:VEVENT",
                        "UID:${plan.id}-$w-$day-$slot@torneren",
                        "DTSTAMP:$stamp",
                        "DTSTART;VALUE=DATE:${date.format(DateTimeFormatter.BASIC_ISO_DATE)}",
                        "DTEND;VALUE=DATE:${date.plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE)}",
                        "SUMMARY:${icsText(title)}",
                        "DESCRIPTION:${icsText(text)}",
                        "END:VEVENT",
                    )
                }
            }
        }
        lines += "END:VCALENDAR"
        return lines.joinToString("") { fold(it) + "\r\n" }
    }

    /** A TEXT value with backslash, semicolon, comma and line breaks escaped. */
    private fun icsText(s: String): String = s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
        .replace("\r\n", "\\n").replace("\n", "\\n")

    /** Folds a content line into parts of at most 75 octets, never splitting a character. */
    private fun fold(line: String): String {
        val out = StringBuilder()
        var octets = 0
        var i = 0
        while (i < line.length) {
            val cp = line.codePointAt(i)
            val n = String(Character.toChars(cp)).toByteArray().size
            if (octets + n > 75) {
                out.append("\r\n ")
                octets = 1
            }
            out.appendCodePoint(cp)
            octets += n
            i += Character.charCount(cp)
        }
        return out.toString()
    }

    /** The run's description, with its estimated duration and distance when a threshold pace is known. */
    fun runInfo(workout: RunWorkout, thresholdPace: Int?): String {
        val text = if (Tr.polish) workout.descriptionPl else workout.description
        thresholdPace ?: return text
        val km = "%.1f".format(Tr.locale, workout.distance(thresholdPace))
        return "$text\n\n≈ ${formatTime(workout.duration(thresholdPace))} · ≈ $km km"
    }

    /** A file name without the characters file systems refuse, with [ext] appended. */
    fun fileName(name: String, ext: String = ".ics"): String =
        name.replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), "_").trim().take(100).ifEmpty { "TorneRen" } + ext

    private fun xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun zwoFile(name: String, description: String, sport: String, head: String, body: String) =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<workout_file>\n  <name>${xml(name)}</name>\n" +
            "  <description>${xml(description)}</description>\n  <sportType>$sport</sportType>\n$head" +
            "  <workout>\n$body  </workout>\n</workout_file>\n"

    /** A cycling workout as .zwo text, power as a fraction of FTP; [parseZwo] reads it back into the same steps. */
    fun zwo(workout: Workout): String {
        val last = workout.steps.lastIndex
        val body = workout.steps.withIndex().joinToString("") { (i, s) ->
            "    " + when {
                s.free -> "<FreeRide Duration=\"${s.duration}\"/>"
                s.start == s.end -> "<SteadyState Duration=\"${s.duration}\" Power=\"${s.start}\"/>"
                else -> {
                    // Warmup must climb and Cooldown fall (the parser puts them in that order); other ramps are Ramp.
                    val tag = if (i == 0 && s.start < s.end) "Warmup" else if (i == last && s.start > s.end) "Cooldown" else "Ramp"
                    "<$tag Duration=\"${s.duration}\" PowerLow=\"${s.start}\" PowerHigh=\"${s.end}\"/>"
                }
            } + "\n"
        }
        return zwoFile(workout.name, workout.description, "bike", "", body)
    }

    /**
     * A running workout as .zwo text. Power is the speed as a fraction of the reference pace's
     * (Zwift's 10 km pace, pace="2"). With any distance step the whole file counts in metres, and
     * timed steps get the distance they take at the threshold pace (300 s/km when unknown).
     */
    fun runZwo(workout: RunWorkout, thresholdPace: Int?): String {
        val byDistance = workout.fixedMeters > 0
        val body = workout.steps.joinToString("") { s ->
            val duration = if (!byDistance) s.seconds else if (s.meters > 0) s.meters
                else (s.distance(thresholdPace ?: 300) * 1000).roundToInt()
            val power = (100_000.0 / s.pacePercent).roundToInt() / 1000.0
            "    <SteadyState Duration=\"$duration\" Power=\"$power\" pace=\"2\"/>\n"
        }
        val head = if (byDistance) "  <durationType>distance</durationType>\n" else ""
        return zwoFile(workout.name, workout.description, "run", head, body)
    }

    private fun fitFile(name: String, sport: Sport, steps: List<WorkoutStepMesg>): ByteArray {
        val id = FileIdMesg().apply {
            type = com.garmin.fit.File.WORKOUT
            manufacturer = Manufacturer.DEVELOPMENT
            product = 0
            timeCreated = DateTime(Date())
        }
        val head = WorkoutMesg().apply { wktName = name; this.sport = sport; numValidSteps = steps.size }
        steps.forEachIndexed { i, s -> s.messageIndex = i }
        return BufferEncoder().run { write(listOf(id, head) + steps); close() }
    }

    /**
     * A cycling workout as a FIT workout file: timed steps with a power range in % of FTP
     * (FIT's custom power values up to 1000 are % FTP). A ramp is the range between its ends,
     * a first rising one a warm-up and a last falling one a cool-down; free riding has an open target.
     */
    fun fit(workout: Workout): ByteArray {
        val last = workout.steps.lastIndex
        return fitFile(workout.name, Sport.CYCLING, workout.steps.mapIndexed { i, s ->
            WorkoutStepMesg().apply {
                durationType = WktStepDuration.TIME
                durationTime = s.duration.toFloat()
                intensity = if (i == 0 && s.start < s.end) Intensity.WARMUP
                    else if (i == last && s.start > s.end) Intensity.COOLDOWN else Intensity.ACTIVE
                if (s.free) targetType = WktStepTarget.OPEN else {
                    targetType = WktStepTarget.POWER
                    targetValue = 0
                    customTargetPowerLow = (minOf(s.start, s.end) * 100).roundToLong()
                    customTargetPowerHigh = (maxOf(s.start, s.end) * 100).roundToLong()
                }
            }
        })
    }

    /**
     * A running workout as a FIT workout file: steps by time or distance, each with a speed range
     * of ±3% around its pace at the threshold pace, or an open target when none is known.
     */
    fun runFit(workout: RunWorkout, thresholdPace: Int?): ByteArray =
        fitFile(workout.name, Sport.RUNNING, workout.steps.map { s ->
            WorkoutStepMesg().apply {
                wktStepName = s.kind
                if (s.meters > 0) {
                    durationType = WktStepDuration.DISTANCE
                    durationDistance = s.meters.toFloat()
                } else {
                    durationType = WktStepDuration.TIME
                    durationTime = s.seconds.toFloat()
                }
                intensity = when (s.kind) {
                    "Warm-up" -> Intensity.WARMUP
                    "Cool-down" -> Intensity.COOLDOWN
                    "Recovery" -> Intensity.RECOVERY
                    else -> Intensity.ACTIVE
                }
                if (thresholdPace == null) targetType = WktStepTarget.OPEN else {
                    val speed = 1000 / s.pace(thresholdPace)
                    targetType = WktStepTarget.SPEED
                    targetValue = 0
                    customTargetSpeedLow = (speed * 0.97).toFloat()
                    customTargetSpeedHigh = (speed * 1.03).toFloat()
                }
            }
        })
}
