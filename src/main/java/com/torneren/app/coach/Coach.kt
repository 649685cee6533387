package com.torneren.app.coach

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.torneren.app.AppLog
import com.torneren.app.Tr
import com.torneren.app.data.FeelRepo
import com.torneren.app.data.FtpEntry
import com.torneren.app.data.HistoryRepo
import com.torneren.app.data.Profile
import com.torneren.app.data.RideRecord
import com.torneren.app.data.RunLoad
import com.torneren.app.data.WellnessRepo
import com.torneren.app.data.deleteAccountFile
import com.torneren.app.data.distinctRuns
import com.torneren.app.data.fitnessSeries
import com.torneren.app.data.hasDuration
import com.torneren.app.data.np
import com.torneren.app.data.rideDate
import com.torneren.app.data.tssAt
import com.torneren.app.net.AccountClient
import com.torneren.app.plan.Goal
import com.torneren.app.plan.Level
import com.torneren.app.plan.PlanGenerator
import com.torneren.app.plan.PlanRepo
import com.torneren.app.plan.PlanRequest
import com.torneren.app.plan.PlanSession
import com.torneren.app.plan.PlanWeek
import com.torneren.app.plan.Race
import com.torneren.app.plan.RaceSchedule
import com.torneren.app.plan.RunGoal
import com.torneren.app.plan.TrainingPlan
import com.torneren.app.plan.planThreshold
import com.torneren.app.plan.plannedMinutes
import com.torneren.app.plan.raceDetails
import com.torneren.app.plan.sessionCompletion
import com.torneren.app.plan.sessionsOf
import com.torneren.app.plan.title
import com.torneren.app.t
import com.torneren.app.workout.RunWorkout
import com.torneren.app.workout.RunWorkouts
import com.torneren.app.workout.Workout
import com.torneren.app.workout.WorkoutLibrary
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * The AI coach: the on-device conversation with the server-side assistant. Messages persist in a
 * private file (gone with the account); every reply is text plus an optional CHANGE PROPOSAL that
 * the rider reviews and explicitly applies to their plan (validated first).
 */
class Coach(
    context: android.content.Context,
    private val account: AccountClient,
    private val plans: PlanRepo,
    private val history: HistoryRepo,
    private val profile: () -> Profile,
    private val findWorkout: (String?) -> Workout?,
    private val wellness: WellnessRepo,
    /** True when the rider allowed Strava-imported activities to reach AI — otherwise stay filtered. */
    private val stravaForAi: () -> Boolean = { false },
    /** On-device RPE log (optional): let the coach see perceived-effort trends. */
    private val feels: FeelRepo? = null,
    /** Stores the coach notes. */
    private val setNotes: (String) -> Unit = {},
    private val changeMemory: suspend (JSONObject) -> Boolean = { false },
    private val ftpHistory: () -> List<FtpEntry> = { emptyList() },
    private val races: () -> List<Race> = { emptyList() },
    private val racesVersion: () -> Long = { 0 },
) {
    /** Messages left, from the last server reply. */
    var left: Int? by mutableStateOf(null)
        private set

    /** The whole conversation, oldest first. */
    val messages = mutableStateListOf<CoachMessage>()

    var busy by mutableStateOf(false)
        private set

    /** Tokens streaming in for the current reply (blank while the coach is thinking). */
    var partial: String? by mutableStateOf(null)
        private set

    var error: String? by mutableStateOf(null)
        private set

    /** Bumped when a message changes, so the screen recomposes. */
    var version by mutableIntStateOf(0)
        private set

    // Generation counter for the conversation. forget() bumps it, and any send or applyMemory that
    // started under an older value drops its result instead of writing into the cleared list or
    // file.
    private var conversation = 0
    private val file = File(context.filesDir, "coach.json")

    init {
        runCatching {
            if (file.exists()) {
                // A missing file is an empty conversation. An unreadable one is logged and leaves
                // whatever messages were parsed before the failure.
                val arr = JSONArray(file.readText())
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val lines = o.optJSONArray("lines")
                    messages.add(
                        CoachMessage(
                            role = o.optString("role"),
                            text = o.optString("text"),
                            time = o.optLong("time"),
                            proposal = proposalFrom(o.optJSONObject("proposal")),
                            // An interrupted "applying" request is not applied — it is unanswered.
                            status = o.optString("status").let { if (it == "applying") "" else it },
                            lines = lines?.let { a -> List(a.length()) { a.getString(it) } },
                            scope = o.optStringOrNull("scope"),
                        ),
                    )
                }
            }
        }.onFailure { AppLog.error("Coach conversation could not be read", it) }
    }

    private val iso = DateTimeFormatter.ISO_LOCAL_DATE

    /** The rides the coach may see: Strava-imported ones only if the rider allowed them. */
    private fun ridesForAi(): List<RideRecord> {
        // Read once, so every ride in one context call is filtered the same way.
        val allowStrava = stravaForAi()
        return history.trainingRides.filter { allowStrava || !it.source.equals("strava", ignoreCase = true) }
    }

    fun forget() {
        // Bumped before anything is cleared, so streaming chunks and late replies from a request
        // already under way are ignored from here on.
        conversation++
        partial = null
        left = null
        file.deleteAccountFile()
        clear()
    }

    fun clear() {
        messages.clear()
        error = null
        file.delete()
    }

    private fun save() {
        val arr = JSONArray()
        // Only the newest 200 messages are written, so older ones are gone after the next load.
        for (m in messages.takeLast(200)) {
            arr.put(
                JSONObject()
                    .put("role", m.role)
                    .put("text", m.text)
                    .put("time", m.time)
                    .put("status", m.status)
                    .put("proposal", m.proposal?.let { it.toJson() } ?: JSONObject.NULL)
                    .put("lines", m.lines?.let { JSONArray(it) } ?: JSONObject.NULL)
                    .put("scope", m.scope),
            )
        }
        // A failed write is ignored. The in-memory conversation stays as it is.
        runCatching { file.writeText(arr.toString()) }
    }

    /** The message as the server sees it: with a note on what became of any proposal. */
    private fun forServer(m: CoachMessage): String {
        val proposal = m.proposal ?: return m.text
        val decided = when (m.status) {
            "applied" -> "applied by the rider"
            "rejected" -> "rejected by the rider"
            else -> "not answered yet"
        }
        // For example, "Move Thursday" of kind changes that was applied ends with: [Proposal "Move
        // Thursday" (changes): applied by the rider].
        return "${m.text}\n\n[Proposal \"${proposal.title}\" (${proposal.kind}): $decided]"
    }

    /**
     * Sends a message and appends the reply. On failure the text comes back so the caller can put
     * it in the box again.
     */
    suspend fun send(text: String, prompt: String? = null): String? {
        val message = text.trim()
        // The busy check stops overlapping sends. A blank message returns null because there is
        // nothing to hand back.
        if (busy || message.isEmpty()) return null
        busy = true
        val mine = conversation
        // Only usage metadata goes to the journal — the message text never does.
        val events = account.events
        val session = events?.captureSession()
        var sport: String? = null
        error = null
        partial = ""
        messages.add(CoachMessage(role = "user", text = message))
        save()
        return try {
            val history =
                JSONArray(
                    messages.takeLast(30).map {
                        JSONObject()
                            .put("role", it.role)
                            .put("text", forServer(it))
                            .put("scope", it.scope)
                    },
                )
            val answer =
                account.coach(
                    JSONObject()
                        .put("proposalVersion", 5)
                        .put("prompt", prompt)
                        .put("messages", history)
                        .put("context", context()),
                    // Stream into the "coach is writing" bubble piece by piece.
                    { chunk ->
                        if (mine == conversation) partial = (partial ?: "") + chunk
                    },
                )
            // The conversation was forgotten while the reply was in flight. The reply is discarded
            // rather than added to the emptied list, and the finally block skips save() so the
            // deleted file is not written again.
            if (mine != conversation) return null
            // Any sport value other than these three is treated as none.
            sport = answer.optString("sport").takeIf { it in listOf("ride", "run", "ride_run") }
            if (answer.has("left")) left = answer.optInt("left")
            val refused = answer.optBoolean("refused", false)
            val reply = answer.optString("reply")
            val proposal = if (refused) null else proposalFrom(answer.optJSONObject("proposal"))
            val scope = answer.optStringOrNull("scope")
            // The reply's scope also goes onto the rider's message.
            messages.last().scope = scope
            // A refusal or an empty reply: the server's notice, when it sent one, followed by
            // our safe redirection.
            val shown = if (refused || reply.isEmpty()) {
                listOfNotNull(
                    answer.optStringOrNull("notice")?.takeIf { it.isNotEmpty() },
                    t("I can't help with that one. Try asking about your training in a different way."),
                ).joinToString("\n\n")
            } else {
                reply
            }
            messages.add(CoachMessage(role = "assistant", text = shown, proposal = proposal, scope = scope))
            null
        } catch (e: Exception) {
            if (mine == conversation) {
                error = e.message ?: t("No connection to the server")
                if (session != null && events != null) events.error("coach", e, session)
                AppLog.error("Coach message failed", e)
                // Drops the rider's own message added before the request, so only a failure
                // removes it. Returning the text lets the caller put it back in the input box.
                messages.removeAt(messages.size - 1)
                message
            } else {
                null
            }
        } finally {
            busy = false
            partial = null
            // Guarded by the same generation check, so a forgotten conversation is neither
            // journalled nor saved back to disk.
            if (mine == conversation) {
                // The reply's sport, when it named one, goes with the count.
                if (sport == null) events?.track("coach_message") else events?.track("coach_message", "sport" to sport)
                // Which suggested prompt this request came from (free text passes prompt=null).
                if (prompt != null) events?.coachPromptUsed(prompt, sport)
                save()
            }
        }
    }

    // ——— the payload assembled on the phone (it owns the plan, the library, the load) ———

    fun context(): JSONObject {
        val today = LocalDate.now()
        val p = profile()
        // Every load aggregate below must see the same filtered set of rides.
        val aiRides = ridesForAi()
        // Without a recorded history, the profile's current FTP stands as a single entry dated
        // today.
        val ftp = ftpHistory().ifEmpty { listOf(FtpEntry(today.toString(), p.ftp)) }
        val active = plans.active
        val library = JSONObject()
        for ((category, workouts) in
            WorkoutLibrary.all
                .filterNot { it.rampTest }
                .groupBy { it.category }
                .toSortedMap()) {
            // The lengths available in each category.
            library.put(category, JSONArray(workouts.map { minutes(it) }.distinct().sorted()))
        }
        val ctx =
            trainingLoadContext(aiRides, p.ftp, today, ftp, feels, p)
                .put("today", iso.format(today))
                .put("weekday", PlanGenerator.longDayNames[today.dayOfWeek.value - 1])
                .put("language", if (Tr.polish) "pl" else "en")
                .put("device", "phone")
                .put("profile", JSONObject().put("ftp", p.ftp).put("weightKg", p.weightKg).put("maxHr", p.maxHr).put("restingHr", p.restingHr))
                .put("activePlan", planContext(active, today, aiRides, p, findWorkout) ?: JSONObject.NULL)
                .put(
                    "otherPlans",
                    JSONArray(
                        plans.plans
                            .filter { it != active }
                            .take(10)
                            .map { JSONObject().put("name", it.name).put("weeks", it.weeks.size) },
                    ),
                )
                .put("libraryMinutes", library)
                // The run library in minutes, like the ride library above.
                .put(
                    "runLibraryMinutes",
                    JSONObject(
                        RunWorkouts.all.groupBy { it.category }.mapValues { (_, runs) ->
                            JSONArray(
                                runs
                                    // The duration the rider actually sees — the threshold-scaled one.
                                    .map {
                                        // Durations are in seconds, shown as whole minutes: 1,750
                                        // s becomes 29.
                                        round(it.duration(p.planThreshold()) / 60.0).toInt()
                                    }
                                    .distinct()
                                    .sorted(),
                            )
                        },
                    ),
                )
                .put("recovery", wellness.coachContext() ?: JSONObject.NULL)
        // Tells the coach why Strava-only activities are missing from the context.
        if (!stravaForAi()) {
            ctx.put(
                "stravaNote",
                "Activities only on Strava are not shown to you (Strava's terms do not allow passing them to AI); " +
                    "the rider sees them in the app.",
            )
        }
        return ctx
    }

    // Both null and malformed dates give null.
    private fun date(value: String?): LocalDate? = runCatching { LocalDate.parse(value) }.getOrNull()

    /** The day as the rider sees it. */
    fun dayLabel(date: LocalDate): String =
        DateTimeFormatter.ofPattern("EEE d MMM", Tr.locale)
            .format(date)
            .replaceFirstChar { it.titlecase(Tr.locale) }

    private fun shown(workout: String?): String = workout ?: t("rest day")

    private class Resolved(val line: String, val apply: (() -> Unit)?)

    /**
     * A lighter version of a ride.
     * - Endurance/Recovery: an endurance ride of the same family (steady when it has none) at 70 %
     *   of the minutes, at least 30, and only if it is shorter than the original.
     * - Any other category: the library's lighter ride of the same category that is no longer,
     *   falling back to a steady endurance ride of at most 45 minutes.
     */
    private fun easier(current: Workout): Workout {
        val minutes = minutes(current)

        // total is compared in seconds with a 150-second allowance. A limit of 63 minutes accepts
        // rides up to 3,930 s.
        fun longestEndurance(limit: Int, family: String): Workout? =
            WorkoutLibrary.all
                .filter { it.family == family && it.total <= limit * 60 + 150 }
                .maxByOrNull { it.total }

        // The family's longest fitting ride unless steady offers a clearly longer one.
        fun pick(limit: Int, family: String): Workout =
            longestEndurance(limit, family)
                ?.takeIf { longestEndurance(limit, "steady")?.let { s -> it.total >= s.total * 0.85 } ?: true }
                ?: longestEndurance(limit, "steady")
                ?: WorkoutLibrary.all.first { it.name == "Endurance 30" }

        return if (current.category == "Endurance" || current.category == "Recovery") {
            // A 30-minute easy ride has nothing shorter to choose.
            if (minutes <= 30) return current
            // Integer arithmetic: 90 minutes gives 63, and 40 minutes gives 28, which is raised to
            // 30.
            val limit = max(30, minutes * 7 / 10)
            // The original's own family first, steady as the fallback.
            pick(limit, current.family.ifEmpty { "steady" })
                .takeIf { it.total < current.total }
                ?: current
        } else {
            // The library's own lighter ride of the same category, and only one that is no longer.
            WorkoutLibrary.all
                .filter {
                    // Candidates carry at most 80 % of the current TSS and are no longer. The
                    // highest TSS among them wins, with ties broken by name.
                    it.category == current.category && !it.rampTest &&
                        it.tss <= current.tss * 0.8 && it.total <= current.total
                }
                .sortedWith(compareBy({ -it.tss }, { it.name }))
                .firstOrNull()
                ?: pick(min(45, minutes), "steady")
        }
    }

    private fun untick(plan: TrainingPlan, w: Int, d: Int) {
        plan.done.remove(TrainingPlan.key(w, d))
        // Leg two of a double day is a separate session with its own tick.
        plan.done.remove(TrainingPlan.key(w, d, true))
    }

    /** Puts the ride into its slot: leg two of a double day goes into days2. */
    private fun setRide(
        ride: PlanSession?,
        week: PlanWeek,
        d: Int,
        old: String?,
        w: Int,
        plan: TrainingPlan,
        name: String,
    ) {
        if (ride?.second == true) week.days2[d] = name else week.setRide(d, name)
        // When the day held no ride but did hold a session, that session is replaced, so both legs
        // lose their ticks. Otherwise only the tick of the slot that changed is cleared.
        if (ride == null && old != null) untick(plan, w, d) else plan.done.remove(TrainingPlan.key(w, d, ride?.second == true))
    }

    private fun swapDays(week: PlanWeek, d: Int, plan: TrainingPlan, target: Pair<Int, Int>, w: Int) {
        // Both days now hold different sessions, so the ticks on both are cleared.
        PlanWeek.swap(week, d, plan.weeks[target.first], target.second)
        untick(plan, w, d)
        untick(plan, target.first, target.second)
    }

    /** What a proposed day change would do to the plan, and how to apply it. */
    private fun resolve(plan: TrainingPlan, change: CoachChange, today: LocalDate): Resolved {
        val target = date(change.date)?.let { d -> plan.locate(d)?.let { d to it } }
            ?: return Resolved(t("{0}: not a day of the active plan – skipped", change.date), null)
        val (day, where) = target
        if (day.isBefore(today)) {
            // Past days stay as they were.
            return Resolved(t("{0}: already past – skipped", dayLabel(day)), null)
        }
        val (w, d) = where
        val week = plan.weeks[w]
        val old = week.days[d]
        val sessions = week.sessionsOf(d)
        val name = sessions.takeIf { it.isNotEmpty() }?.joinToString(" + ") { it.title() }
        // An explicit sport wins. For changes other than replace, the day's current sport is used.
        // For replace, the sport is inferred from whether the category exists in the run library.
        val sport = change.sport ?: if (change.action != "replace") week.sport(d) else
            if (RunWorkouts.all.any { it.category == change.category }) "run" else "ride"

        // A run made easier or replaced is picked from the run library.
        if (sport == "run" && (change.action == "easier" || change.action == "replace")) {
            return resolveRun(plan, change, day, w, d)
        }

        val ride = sessions.firstOrNull { it.sport == "ride" }
        return when (change.action) {
            "easier" -> {
                val current = findWorkout(ride?.name)
                    ?: return Resolved(t("{0}: nothing to make easier", dayLabel(day)), null)
                val gentler = easier(current)
                if (gentler.name == current.name) {
                    return Resolved(t("{0}: {1} is already as light as it gets", dayLabel(day), current.name), null)
                }
                Resolved(t("{0}: {1} → {2}", dayLabel(day), current.name, gentler.name)) {
                    setRide(ride, week, d, old, w, plan, gentler.name)
                }
            }

            "move" -> {
                val toDate = date(change.toDate)
                val to = toDate?.let { plan.locate(it) }
                // The target must be a future day of the plan that differs from this one.
                if (toDate == null || to == null || toDate.isBefore(today) || toDate == day) {
                    // Only a future day of the plan other than this one.
                    return Resolved(t("{0}: no valid day to move to – skipped", dayLabel(day)), null)
                }
                val (tw, td) = to
                val other = plan.weeks[tw].days[td]
                // Swapping two rest days would change nothing.
                if (old == null && other == null) {
                    return Resolved(t("{0}: nothing to move", dayLabel(day)), null)
                }
                Resolved(
                    t(
                        "{0} ↔ {1}: {2} / {3}",
                        dayLabel(day),
                        dayLabel(toDate),
                        shown(name),
                        shown(plan.weeks[tw].sessionsOf(td).takeIf { it.isNotEmpty() }?.joinToString(" + ") { it.title() }),
                    ),
                ) { swapDays(week, d, plan, to, w) }
            }

            "rest" ->
                if (old == null) Resolved(t("{0}: already a rest day", dayLabel(day)), null)
                else Resolved(t("{0}: {1} → {2}", dayLabel(day), name, shown(null))) {
                    week.clear(d)
                    untick(plan, w, d)
                }

            "replace" -> {
                val category = change.category
                val minutes = change.minutes
                // Ride replacements accept 20 to 360 minutes. Runs accept 10 to 240.
                if (category == null || category !in WorkoutLibrary.categories ||
                    minutes == null || minutes !in 20..360
                ) {
                    return Resolved(t("{0}: the proposed session is not clear – skipped", dayLabel(day)), null)
                }
                // Closest in time first, then a ride not already in the week, then the family
                // already there, then plain ones, then by name.
                val avoid = week.days.filterNotNull().toSet()
                val current = findWorkout(ride?.name)
                val family = current?.family ?: "steady"
                val pick =
                    WorkoutLibrary.all
                        .filter { it.category == category && !it.rampTest }
                        .minWithOrNull(
                            compareBy<Workout>(
                                { abs(minutes(it) - minutes) },
                                { if (it.name in avoid) 1 else 0 },
                                { if (it.family == family) 0 else 1 },
                                { if (it.family != "" && it.family != "steady") 1 else 0 },
                                { it.name },
                            ),
                        )
                // Nothing in the category: the day is left alone.
                ?: return Resolved(t("{0}: the proposed session is not clear – skipped", dayLabel(day)), null)
                // Picking the same ride changes nothing.
                if (pick.name == ride?.name) {
                    return Resolved(t("{0}: {1} stays", dayLabel(day), ride?.name), null)
                }
                Resolved(t("{0}: {1} → {2}", dayLabel(day), shown(ride?.name ?: name), pick.name)) {
                    setRide(ride, week, d, old, w, plan, pick.name)
                }
            }

            else -> Resolved(t("{0}: unknown change – skipped", dayLabel(day)), null)
        }
    }

    // Each change is applied as soon as it is resolved, so later changes in the same proposal see
    // the effects of earlier ones. For example, a move followed by an easier change on the target
    // day acts on the session that was just moved there.
    private fun resolveChanges(plan: TrainingPlan, proposal: List<CoachChange>, today: LocalDate): List<Resolved> =
        proposal.map { change -> resolve(plan, change, today).also { it.apply?.invoke() } }

    // The changes run on a copy that is given the plan's start and ticks, so locate() and untick
    // act as they would on the real plan. The validity check then compares the original with the
    // copy.
    private fun previewChanges(plan: TrainingPlan, proposal: CoachProposal): Triple<TrainingPlan, List<Resolved>, Boolean> {
        // The changes are tried on a copy; the validity check compares it with the plan.
        val preview = plan.copy()
        preview.start = plan.start
        preview.done.addAll(plan.done)
        val edits = resolveChanges(preview, proposal.changes, LocalDate.now())
        return Triple(preview, edits, validCoachPlanChanges(plan, preview, profile().planThreshold()))
    }

    /** An easier or replace change on a run day, picked from the run library. */
    private fun resolveRun(plan: TrainingPlan, change: CoachChange, day: LocalDate, w: Int, d: Int): Resolved {
        val week = plan.weeks[w]
        val sessions = week.sessionsOf(d)
        val run = sessions.firstOrNull { it.sport == "run" }
        val current = RunWorkouts.find(run?.name)
        val threshold = profile().planThreshold()
        val pick: RunWorkout? =
            if (change.action == "easier" && current != null) {
                // A run no longer and with less load; run-walks stay run-walks, everything
                // else becomes easy running.
                val minutes = current.duration(threshold)
                val load = current.load(threshold)
                val poolCategory = if (current.category == "Run-walk") current.category else "Easy running"
                RunWorkouts.all
                    .filter {
                        // Strictly less load and no longer than the current run. The heaviest of
                        // those wins, with ties broken by name.
                        it.category == poolCategory && it.duration(threshold) <= minutes && it.load(threshold) < load
                    }
                    .sortedWith(compareByDescending<RunWorkout> { it.load(threshold) }.thenBy { it.name })
                    .firstOrNull()
            } else if (change.action == "replace" && (run != null || sessions.isEmpty())) {
                // An existing run gets a run, and an empty day can receive one; the closest in
                // length to the proposed minutes wins.
                val minutes = change.minutes
                if (minutes == null || minutes !in 10..240) {
                    null
                } else {
                    RunWorkouts.all.filter { it.category == change.category }
                        .sortedWith(
                            compareBy<RunWorkout> { abs(it.duration(threshold) / 60 - minutes) }.thenBy { it.name },
                        )
                        .firstOrNull()
                }
            } else {
                null
            }
        // No fitting run in the library: the change is skipped.
        if (pick == null) return Resolved(t("{0}: the proposed session is not clear – skipped", dayLabel(day)), null)
        // The same run as already planned changes nothing.
        if (pick.id == current?.id) {
            return Resolved(
                t("{0}: {1} stays", dayLabel(day), run?.let { it.title() }),
                null,
            )
        }
        return Resolved(t("{0}: {1} → {2}", dayLabel(day), shown(run?.let { it.title() }), if (Tr.polish) pick.namePl else pick.name)) {
            // Leg two is a second session on the same day: the run is swapped in its own slot.
            if (run?.second == true) week.days2[d] = pick.id else week.setRun(d, pick.id)
            // Only the tick of the slot that was swapped is cleared.
            plan.done.remove(TrainingPlan.key(w, d, run?.second == true))
        }
    }

    // ——— building, describing and applying whole plans ———

    /** What a proposed plan means — built once, shared by the preview and the creation. */
    private class Built(val request: PlanRequest, val start: LocalDate, val problem: String?)

    private fun request(p: CoachPlan): Built {
        /**
         * Anything other than exactly seven flags counts as no training days, which the checks
         * below reject.
         */
        val days = p.days.takeIf { it.size == 7 } ?: List(7) { false }
        val today = LocalDate.now()
        val monday = PlanRepo.mondayOf(today)
        // An explicit start date wins as long as it is no earlier than this week; otherwise the
        // plan starts this week.
        var start = date(p.startDate)
            ?.takeIf { !it.isBefore(monday) }
            ?.let { PlanRepo.mondayOf(it) } ?: monday

        val runDays = p.runDays.takeIf { it.size == 7 } ?: List(7) { false }
        val sport = p.sport.takeIf { it in listOf("run", "both") } ?: "ride"
        val mainSport = p.mainSport.takeIf { it in listOf("ride", "run") } ?: "equal"
        val build = PlanRequest(
            goal = Goal.entries.firstOrNull { it.wireName == p.goal.lowercase() } ?: Goal.FTP,
            level = when (p.level) {
                "beginner" -> Level.BEGINNER
                "advanced" -> Level.ADVANCED
                else -> Level.INTERMEDIATE
            },
            days = days,
            weekdayMinutes = p.weekdayMinutes.coerceIn(30, 180),
            longMinutes = p.longMinutes.coerceIn(45, 360),
            // No ramp test in a two-sport plan.
            rampTest = sport != "both" && p.rampTest,
            weeks = p.weeks.coerceIn(2, 24),
            currentHours = p.currentHours?.takeIf { it > 0 }?.coerceAtMost(30.0),
            // Run goals by their wire names, with the short forms mapped explicitly.
            runGoal = when (val raw = p.runGoal) {
                "5k" -> RunGoal.K5
                "10k" -> RunGoal.K10
                "half_marathon" -> RunGoal.HALF
                else -> RunGoal.entries.firstOrNull { it.wireName == raw } ?: RunGoal.FITNESS
            },
            runLevel = when (p.runLevel) {
                "beginner" -> Level.BEGINNER
                "advanced" -> Level.ADVANCED
                else -> Level.INTERMEDIATE
            },
            runDays = runDays,
            runWeekdayMinutes = p.runWeekdayMinutes.coerceIn(20, 120),
            runLongMinutes = p.runLongMinutes.coerceIn(30, 240),
            runCurrentHours = p.runCurrentHours?.takeIf { it > 0 }?.coerceAtMost(20.0),
            sport = sport,
            // Which sport leads; "equal" when neither.
            mainSport = mainSport,
            // Two sessions a day only in a two-sport plan.
            twoSessionDays = sport == "both" && p.twoSessionDays,
        )
        if (sport != "run" && days.none { it }) return Built(build, start, t("The proposal has no training days"))
        if (sport != "ride" && runDays.none { it }) return Built(build, start, t("The proposal has no training days"))
        if (sport == "both" && !build.twoSessionDays && days.indices.any { days[it] && runDays[it] }) {
            return Built(build, start, t("Choose different days for riding and running, or allow two sessions on the same day."))
        }
        // The chosen long day when it is a training day, otherwise the last training day of the week.
        val long = if (p.longDay in 0..6 && days[p.longDay]) p.longDay else days.indexOfLast { it }
        val runLong = if (p.runLongDay in 0..6 && runDays[p.runLongDay]) p.runLongDay else runDays.indexOfLast { it }
        val built = build.copy(longDay = long, runLongDay = runLong)

        // With an event the plan ends in the event's week, at most 24 weeks long.
        val event = date(p.eventDate)
        var dated = if (event == null) {
            built
        } else {
            if (event.isBefore(start)) return Built(built, start, t("The event date is before the start of the plan"))
            val goalMonday = PlanRepo.mondayOf(event)
            val supported = 24
            // Weeks are counted inclusively from the start Monday to the event's Monday. If that
            // count is 31, the start moves to 23 weeks before the event's Monday, giving exactly
            // 24 weeks.
            if (ChronoUnit.WEEKS.between(start, goalMonday) + 1 > supported) {
                // Too far off: the plan starts later so that it still ends with the event.
                start = goalMonday.minusWeeks(supported.toLong() - 1L)
            }
            // With an event, this count replaces the requested number of weeks.
            val realWeeks = (ChronoUnit.WEEKS.between(start, goalMonday).toInt() + 1)
            built.copy(weeks = realWeeks, eventLabel = event.toString(), eventDay = event.dayOfWeek.value - 1)
        }
        // The plan's start and every race on the calendar.
        dated = dated.copy(startDate = start, races = races())
        return Built(dated, start, null)
    }

    /** The lines that describe a proposal to the rider. */
    fun describe(proposal: CoachProposal): List<String> {
        // A race change: what happens, and to which race.
        if (proposal.kind == "race") {
            val race = proposal.racePreview ?: return emptyList()
            val head = when (proposal.edit?.optString("action")) {
                "edit" -> t("Edit race")
                "remove" -> t("Remove race")
                else -> t("Add race")
            }
            return listOf(head, race.name, raceDetails(race))
        }
        if (proposal.kind == "plan_edit") return proposal.preview
        if (proposal.kind == "profile") return describeProfile(proposal.profile)
        // The notes: the section, then the text line by line.
        if (proposal.kind == "notes") {
            val text = proposal.notes?.trim().orEmpty()
            // An unknown or missing section falls back to "Coach notes". A missing section is
            // looked up as "discussion".
            val head = listOf(t(noteSections[proposal.section ?: "discussion"] ?: "Coach notes"))
            return head + if (text.isEmpty()) listOf(t("(empty)")) else text.lines().map { l -> l.trim() }.filter { l -> l.isNotEmpty() }
        }
        if (proposal.kind == "new_plan") {
            val plan = proposal.plan ?: return listOf(t("The proposal has no plan settings"))
            val request = request(plan)
            request.problem?.let { return listOf(it) }
            val built = PlanGenerator.generate(request.request)
            val races = RaceSchedule.forPlan(request.request)
            val out =
                mutableListOf(
                    built.name,
                    t("{0}, starting {1}", Tr.count(built.weeks.size, "week", "weeks"), dayLabel(request.start)),
                )
            // Every race in the plan with its details.
            out.addAll(races.map { "${it.name} · ${raceDetails(it)}" })
            if (request.request.sport == "both") {
                // Two sports: name the sessions themselves, day by day.
                for (d in 0..6) {
                    val sessions = built.weeks[0].sessionsOf(d).joinToString(" + ") { it.title() }
                    out.add("${dayLabel(request.start.plusDays(d.toLong()))}: ${shown(sessions.ifEmpty { null })}")
                }
            }
            if (request.request.sport == "ride") {
                out.add(
                    t(
                        "Training days: {0}; long ride on {1} ({2} min), other sessions {3} min",
                        describeNames(request.request.days),
                        t(PlanGenerator.longDayNames[request.request.longDay]),
                        request.request.longMinutes,
                        request.request.weekdayMinutes,
                    ),
                )
            }
            if (request.request.sport == "run") {
                out.add(
                    t(
                        "Running days: {0}. Long run on {1} ({2} min), other runs {3} min.",
                        describeNames(request.request.runDays),
                        t(PlanGenerator.longDayNames[request.request.runLongDay]),
                        request.request.runLongMinutes,
                        request.request.runWeekdayMinutes,
                    ),
                )
            }
            if (plans.active != null) out.add(t("It becomes your active plan; the current one stays in your plans."))
            return out
        }
        val active = plans.active ?: return listOf(t("There is no active plan to change"))
        val (_, edits, structurePreserved) = previewChanges(active, proposal)
        // The whole proposal is rejected when the changed plan breaks the structure check. No
        // individual lines are shown.
        if (!structurePreserved) return listOf(t("Keep hard sessions on separate, non-consecutive days and make second sessions easy and at most 30 minutes."))
        return edits.map { it.line }.ifEmpty { listOf(t("The proposal changes nothing")) }
    }

    private fun describeNames(days: List<Boolean>): String =
        (0..6).filter { days[it] }.joinToString(", ") { t(PlanGenerator.dayNames[it]) }

    /** Whether the proposal can be applied as it stands. */
    fun canApply(proposal: CoachProposal): Boolean {
        if (proposal.kind == "race") {
            // A missing base becomes -1. The proposal applies only when it was made against a race
            // list at least as new as the current one.
            return proposal.edit != null && proposal.racePreview != null &&
                (proposal.base ?: -1L) >= racesVersion()
        }
        // Applicable only when the change is certain and matches the plan revision the rider
        // is looking at.
        if (proposal.kind == "plan_edit") {
            // The same rule against the plan's last update: a stale edit is not applicable.
            return proposal.edit != null && proposal.revision != null &&
                (proposal.base ?: -1L) >= plans.updated && proposal.preview.isNotEmpty()
        }
        return if (proposal.kind == "profile") {
            (proposal.profile?.length() ?: 0) > 0
        } else if (proposal.kind == "notes") {
            // A known section and notes of at most 8000 characters.
            proposal.section in noteSections && proposal.notes != null &&
                proposal.notes.trim().length <= NOTE_LIMIT
        } else if (proposal.kind == "new_plan") {
            // New plans are never applied on the phone.
            false
        } else {
            val active = plans.active ?: return false
            // The changed plan must be valid and at least one change must apply.
            val (_, edits, structurePreserved) = previewChanges(active, proposal)
            structurePreserved && edits.any { it.apply != null }
        }
    }

    /**
     * Applies a notes or day-change proposal. Day changes are validated on a copy first: an
     * invalid change writes nothing and is reported to the journal.
     */
    fun apply(message: CoachMessage): String {
        val proposal = message.proposal ?: return ""
        // The lines that stand in the chat log once the proposal is applied.
        var lines = if (proposal.kind == "changes") emptyList<String>() else describe(proposal)
        val result: String
        if (proposal.kind == "notes") {
            if (!canApply(proposal)) return t("The proposal changes nothing")
            // canApply above has already required notes to be non-null.
            setNotes(proposal.notes!!.trim())
            result = t("Coach notes updated")
        } else {
            if (proposal.kind == "new_plan") {
                // New plans are not built on the phone.
                return t("New plans are built in TorneRen on your computer – open the Plan page there.")
            }
            val active = plans.active ?: return t("There is no active plan to change")
            // Validate first, write second.
            val (preview, resolved, structurePreserved) = previewChanges(active, proposal)
            if (!structurePreserved) {
                val reason =
                    t("Keep hard sessions on separate, non-consecutive days and make second sessions easy and at most 30 minutes.")
                account.events?.error(
                    "coach",
                    IllegalStateException("Keep hard sessions on separate, non-consecutive days and make second sessions easy and at most 30 minutes."),
                )
                return reason
            }
            // From now on the chat shows what actually landed, not what was merely proposed.
            lines = resolved.map { it.line }
            val applied = resolved.filter { it.apply != null }
            if (applied.isEmpty()) return t("Nothing in the proposal can be applied any more")
            // The active plan's weeks keep their identity. Only their slot contents are
            // overwritten from the preview.
            for ((w, week) in active.weeks.withIndex()) {
                preview.weeks[w].days.copyInto(week.days)
                preview.weeks[w].daySports.copyInto(week.daySports)
                preview.weeks[w].days2.copyInto(week.days2)
            }
            // The ticks are replaced wholesale by the preview's, which already reflect every
            // cleared slot.
            active.done.clear()
            active.done.addAll(preview.done)
            plans.save()
            account.events?.track("plan_changed")
            // Changes that resolved to a skip do not block the others, and the counts report how
            // many landed.
            result = if (applied.size == resolved.size) {
                t("Plan updated")
            } else {
                t("Plan updated: {0} of {1} changes applied", applied.size, resolved.size)
            }
        }
        message.status = "applied"
        message.lines = lines
        version++
        save()
        return result
    }

    /**
     * Applies a notes, profile, race or plan-edit proposal through [changeMemory]. While the change
     * is sent the message reads "applying".
     */
    suspend fun applyMemory(message: CoachMessage, healthSharingConfirmed: Boolean = false): String {
        val proposal = message.proposal ?: return ""
        // Any status (applying, applied or rejected) blocks a second application of the same card.
        if (message.status.isNotEmpty() || !canApply(proposal)) return t("The proposal changes nothing")
        val sent = conversation
        // Reset to unanswered on the next load if the app stops before the server answers.
        message.status = "applying"
        version++
        return try {
            val payload = JSONObject().put("kind", proposal.kind).put("who", "ai")
            if (proposal.kind == "plan_edit") {
                payload.put("edit", proposal.edit).put("revision", proposal.revision)
                    .put("today", LocalDate.now().toString())
            } else if (proposal.kind == "race") {
                payload.put("edit", proposal.edit).put("base", proposal.base)
            } else {
                payload.put("section", proposal.section).put("text", proposal.notes)
                    .put("profile", proposal.profile).put("base", proposal.base)
                    // The rider's confirmation that health details may be shared.
                    .put("healthSharingConfirmed", healthSharingConfirmed)
            }
            if (changeMemory(payload)) {
                // The outcome is saved with the message, so the card still shows it after a restart.
                message.lines = describe(proposal)
                message.status = "applied"
                // A conversation forgotten meanwhile is not written back.
                if (sent == conversation) save()
                val landed = when (proposal.kind) {
                    "race" -> t("Race list updated")
                    "notes" -> t("Coach notes updated")
                    "plan_edit" -> t("Plan updated")
                    else -> t("Profile updated")
                }
                landed
            } else {
                // Not applied: the card can be applied again.
                message.status = ""
                ""
            }
        } catch (e: Exception) {
            // The conversation was forgotten while the change was being sent. Nothing is
            // journalled or reset.
            if (sent != conversation) return ""
            account.events?.error(if (proposal.kind == "race") "races" else "coach", e)
            message.status = ""
            t("Could not save the change")
        } finally {
            // Bumped on every outcome so the card redraws out of its applying state.
            version++
        }
    }

    fun reject(message: CoachMessage) {
        message.proposal?.let {
            message.lines = describe(it)
            // A rejected race change is journalled as an error with its site.
            if (it.kind == "race") {
                // Only the site and a fixed code are sent, nothing of the race itself.
                account.events?.track("error", "where" to "races", "code" to "change_rejected")
            } else if (it.kind in setOf("notes", "profile", "plan_edit")) {
                // Only the fact of the rejection is counted, nothing of what the card contained.
                account.events?.coachChangeRejected()
            }
        }
        message.status = "rejected"
        version++
        save()
    }
}

const val MAX_COACH_NOTES = 2000

private const val UNSAFE_CHANGES = "Keep hard sessions on separate, non-consecutive days and make second sessions easy and at most 30 minutes."

/** Training load computed on the device: weekly totals for the last eight weeks, the sessions of the last 28 days,
 *  recent FTP history and the current fitness, fatigue and form. */
fun trainingLoadContext(rides:List<RideRecord>, ftp:Int, today:LocalDate, ftpHistory:List<FtpEntry>,
                        feels:FeelRepo?=null, profile:Profile=Profile()):JSONObject {
    // Rides without a duration and rides dated after today are dropped, so every total below uses
    // only this filtered list.
    val dated=rides.filter{it.hasDuration && it.rideDate <= today}
    val eligible=distinctRuns(dated, profile)
    val byDate=eligible.groupBy { it.rideDate }
    // Null when the series is empty, which makes "fitness" a JSON null.
    val latest=fitnessSeries(eligible, ftp, today, 1L, profile).lastOrNull()
    // Runs from seven weeks back to the current week, so the array is oldest first and always
    // holds eight Monday-based weeks, even empty ones.
    val weeks=(7 downTo 0).map{offset ->
        val monday=PlanRepo.mondayOf(today).minusWeeks(offset.toLong())
        val week=(0..6).flatMap{byDate[monday.plusDays(it.toLong())].orEmpty()}
        // Dividing seconds by 360 gives tenths of an hour, and round()/10 keeps one decimal: 5400
        // s gives 15.0, which becomes 1.5 hours.
        JSONObject().put("monday",monday.toString()).put("rides",week.size).put("hours",(week.sumOf { it.summary.seconds }/360.0).let{round(it)/10})
            .put("tss",week.sumOf { it.tssAt(ftp, profile) ?: 0 }).also { json ->
                if(eligible.any { it.sport=="run" }) json.put("runTss",week.filter{it.sport=="run"}.sumOf{it.tssAt(ftp,profile)?:0}).put("bikeTss",week.filter{it.sport=="ride"}.sumOf{it.tssAt(ftp,profile)?:0})
            }
    }
    // isAfter(today-28) keeps today and the 27 days before it, ordered by start time.
    val recent=eligible.filter{it.rideDate.isAfter(today.minusDays(28))}.sortedBy{it.startEpoch}.map{ride->
        val feel=feels?.of(ride.id)
        JSONObject().put("date",ride.rideDate.toString()).put("name",ride.title).put("minutes",ride.summary.seconds/60)
            .put("np",ride.np ?: JSONObject.NULL).put("tss",ride.tssAt(ftp, profile) ?: JSONObject.NULL).put("sport",ride.sport)
            .also{
                if(ride.sport=="run"){
                    val load=RunLoad.score(ride.summary.seconds,ride.paceSecondsPerKm,ride.gradePercent,ride.summary.avgHr,profile)
                    // A missing or empty source is reported as "torneren".
                    it.put("source",ride.source?.takeIf{source->source.isNotEmpty()} ?: "torneren").put("app",ride.app ?: JSONObject.NULL)
                        .put("paceSecondsPerKm",ride.paceSecondsPerKm?.takeIf{pace->pace>0.0} ?: JSONObject.NULL)
                        .put("loadFrom",load?.source ?: JSONObject.NULL).put("avgHr",ride.summary.avgHr?.takeIf{hr->hr>0} ?: JSONObject.NULL)
                        .put("maxHr",ride.summary.maxHr?.takeIf{hr->hr>0} ?: JSONObject.NULL)
                        .put("distanceKm",ride.summary.distanceKm.takeIf{km->km>0.0}?.let{km->(km*10).roundToInt()/10.0} ?: JSONObject.NULL)
                } else it.put("source",ride.sourceName).put("intervals",ride.summary.intervals?.let{intervals->HistoryRepo.intervalsToJson(intervals)} ?: JSONObject.NULL)
            }.put("rpe",feel?.rpe ?: JSONObject.NULL)
            .put("note",feel?.note?.takeIf{it.isNotEmpty()} ?: JSONObject.NULL)
    }
    return JSONObject().put("runProfile",runProfileContext(profile))
        .put("ftpHistory",JSONArray(ftpHistory.takeLast(8).map{JSONObject().put("date",it.date).put("ftp",it.ftp)}))
        .put("fitness",latest?.let{JSONObject().put("fitnessCtl",round(it.fitness).toInt()).put("fatigueAtl",round(it.fatigue).toInt()).put("formTsb",round(it.fitness-it.fatigue).toInt())} ?: JSONObject.NULL)
        .put("weeks",JSONArray(weeks)).put("recentRides",JSONArray(recent))
}

/** Run thresholds and the zone cuts derived from them; empty cuts when a threshold is unknown. */
private fun runProfileContext(profile:Profile):JSONObject{
    val pace=profile.runProfile.thresholdPace
    val hr=RunLoad.thresholdHr(profile.runProfile.lthr,profile.maxHr,profile.restingHr)
    return JSONObject().put("thresholdPace",pace ?: JSONObject.NULL).put("thresholdHr",hr ?: JSONObject.NULL)
        .put("paceZoneCuts",JSONArray(pace?.let(RunLoad::paceZoneCuts) ?: emptyList<Int>()))
        .put("hrZoneCuts",JSONArray(hr?.let(RunLoad::hrZoneCuts) ?: emptyList<Int>()))
}

/** Safety violations in a plan: a second session that is not easy or lasts over 30 minutes, two hard sessions on one
 *  day, and hard sessions on consecutive days. Easy sessions and unknown workouts never count as hard. */
private fun violations(threshold:Int,plan:TrainingPlan):Set<Triple<String,Int,String?>>{
    val found=mutableSetOf<Triple<String,Int,String?>>()
    var previousBusy=false
    // Offsets run across week boundaries, so Sunday of one week and Monday of the next count as
    // consecutive days.
    for(offset in 0 until plan.weeks.size*7){
        val week=offset/7;val dayIndex=offset%7;var busy=false
        for(session in plan.weeks[week].sessionsOf(dayIndex)){
            val run=if(session.sport=="run") RunWorkouts.find(session.name) else null;val ride=if(session.sport=="ride") WorkoutLibrary.find(session.name) else null
            val easy=run?.category in listOf("Easy running","Run-walk") || ride?.category in listOf("Endurance","Recovery")
            if(session.second){
                // A second session that is not easy is flagged whatever its length, so its
                // duration is not looked up. An easy one with no known duration counts as 0
                // seconds and passes.
                val seconds=if(!easy)0 else run?.duration(threshold)?:ride?.total?:0
                if(!easy || seconds>1800) found+=Triple("second",offset,session.name)}
            // Unknown workouts still get the second-session check above but never count toward
            // same-day or adjacent-day hardness.
            if(run == null && ride == null) continue
            if(easy) continue
            // busy=true runs for every hard session, so the first hard session of a day only marks
            // the day and each later one adds a "same" violation.
            if(busy) found+=Triple("same",offset,null);busy=true
        }
        // At most one "adjacent" entry per day, keyed by the later day's offset.
        if(busy && previousBusy) found+=Triple("adjacent",offset,null)
        previousBusy=busy
    }
    return found
}

/** Changes are accepted only if they introduce no violation the plan did not already have. */
fun validCoachPlanChanges(before:TrainingPlan,after:TrainingPlan,threshold:Int)=violations(threshold,before).containsAll(violations(threshold,after))

/**
 * A key that is missing or holds JSON null gives Kotlin null rather than a string.
 */
internal fun JSONObject.optStringOrNull(key:String) = if(has(key) && !isNull(key)) optString(key) else null

/** Parses a coach proposal; returns null for a missing object or an unknown kind. */
fun proposalFrom(o:JSONObject?):CoachProposal?{
    if(o==null) return null
    // Any kind outside this set rejects the whole proposal.
    val kind=o.optString("kind");if(kind !in setOf("new_plan","changes","notes","profile","plan_edit","race")) return null
    var plan:CoachPlan?=null
    o.optJSONObject("plan")?.let{p->
        val days=buildList{val a=p.optJSONArray("days");if(a!=null) for(i in 0 until a.length()) add(a.optBoolean(i))}
        val runDays=buildList{val a=p.optJSONArray("runDays");if(a!=null) for(i in 0 until a.length()) add(a.optBoolean(i))}
        // optDouble without a default returns NaN for a missing key, and takeIf(isFinite) turns
        // that into null.
        plan=CoachPlan(p.optString("goal","ftp"),p.optString("level","intermediate"),days,p.optInt("longDay",5),p.optInt("weekdayMinutes",60),p.optInt("longMinutes",90),p.optInt("weeks",8),p.optBoolean("rampTest",true),p.optString("startDate",""),p.optStringOrNull("eventDate"),p.optDouble("currentHours").takeIf{it.isFinite()},p.optString("sport","ride"),p.optString("mainSport","equal"),p.optString("runGoal","fitness"),p.optString("runLevel","intermediate"),runDays,p.optInt("runLongDay",6),p.optInt("runWeekdayMinutes",40),p.optInt("runLongMinutes",75),p.optDouble("runCurrentHours").takeIf{it.isFinite()},p.optBoolean("twoSessionDays"))
    }
    // minutes stays null when absent or JSON null instead of defaulting to 0.
    val changes=buildList{val a=o.optJSONArray("changes");if(a!=null) for(i in 0 until a.length()) a.optJSONObject(i)?.let{c->add(CoachChange(c.optString("date"),c.optString("action"),c.optStringOrNull("category"),if(c.has("minutes")&&!c.isNull("minutes")) c.optInt("minutes") else null,c.optStringOrNull("toDate"),c.optStringOrNull("sport")))}}
    val preview=o.optJSONArray("preview")?.let{a->List(a.length()){a.getString(it)}} ?: emptyList()
    // A racePreview that Race.from cannot parse becomes null instead of failing the proposal.
    return CoachProposal(kind,o.optString("title"),plan,changes,o.optStringOrNull("notes"),o.optStringOrNull("section"),o.optJSONObject("profile"),if(o.has("base")&&!o.isNull("base")) o.optLong("base") else null,o.optJSONObject("edit"),o.optStringOrNull("revision"),preview,o.optJSONObject("racePreview")?.let{runCatching{Race.from(it)}.getOrNull()})
}

internal fun CoachProposal.toJson():JSONObject{
    // org.json drops a key when put gets a Kotlin null, so section, profile, base, edit, revision
    // and racePreview are left out when null, while notes is written as an explicit JSON null.
    val p=JSONObject().put("kind",kind).put("title",title).put("notes",notes ?: JSONObject.NULL).put("section",section).put("profile",profile).put("base",base).put("edit",edit).put("revision",revision).put("preview",JSONArray(preview)).put("racePreview",racePreview?.json())
    // Keys match the ones proposalFrom reads, so a proposal survives a round trip.
    p.put("plan",plan?.let{JSONObject().put("goal",it.goal).put("level",it.level).put("days",JSONArray(it.days)).put("longDay",it.longDay).put("weekdayMinutes",it.weekdayMinutes).put("longMinutes",it.longMinutes).put("weeks",it.weeks).put("rampTest",it.rampTest).put("startDate",it.startDate).put("eventDate",it.eventDate ?: JSONObject.NULL).put("currentHours",it.currentHours ?: JSONObject.NULL).put("sport",it.sport).put("mainSport",it.mainSport).put("runGoal",it.runGoal).put("runLevel",it.runLevel).put("runDays",JSONArray(it.runDays)).put("runLongDay",it.runLongDay).put("runWeekdayMinutes",it.runWeekdayMinutes).put("runLongMinutes",it.runLongMinutes).put("runCurrentHours",it.runCurrentHours ?: JSONObject.NULL).put("twoSessionDays",it.twoSessionDays)} ?: JSONObject.NULL)
    return p.put("changes",JSONArray(changes.map{JSONObject().put("date",it.date).put("action",it.action).put("category",it.category ?: JSONObject.NULL).put("minutes",it.minutes ?: JSONObject.NULL).put("toDate",it.toDate ?: JSONObject.NULL).put("sport",it.sport ?: JSONObject.NULL)}))
}

/**
 * Rounds to the nearest minute: 90 s becomes 2.
 */
internal fun minutes(w:Workout)=(w.total/60.0).roundToInt()

/** The plan as the coach sees it: its shape and week labels, and every planned day from 14 days back to 12 weeks
 *  ahead with its prescription and status. */
fun planContext(plan:TrainingPlan?,today:LocalDate,rides:List<RideRecord>,profile:Profile,findWorkout:(String?)->Workout?):JSONObject?{
    // Null when there is no plan, no start date or no weeks.
    val ftp=profile.ftp;if(plan==null) return null;val start=plan.startDate()?:return null;if(plan.weeks.isEmpty()) return null
    val byDate=rides.groupBy{it.rideDate};val end=start.plusDays(plan.weeks.size*7L-1)
    // The window is clipped to the plan: from the later of its start and 14 days ago, to the
    // earlier of its end and 84 days (12 weeks) ahead.
    val days=JSONArray();var day=maxOf(start,today.minusDays(14));val last=minOf(end,today.plusDays(84))
    while(!day.isAfter(last)){
        // Days that locate cannot map to a plan week are skipped.
        val at=plan.locate(day)
        if(at!=null){
            val (w,d)=at
            val week=plan.weeks[w];val name=week.days[d];val run=week.sport(d).equals("run");val ride=if(run) null else findWorkout(name);val runWorkout=if(run) RunWorkouts.find(name) else null
            val pace=profile.planThreshold();val verdict=sessionCompletion(plan,w,d,false,byDate,ftp,profile,findWorkout)
            // A session counts as done when marked by hand or when a recorded ride matches it.
            val countedDone=plan.done.contains(TrainingPlan.key(w,d)) || verdict?.done==true
            // Only the session at index 1 is reported as the second.
            val second=week.sessionsOf(d).getOrNull(1)
            // A day with no workout name gets status "rest" and a null workout.
            days.put(JSONObject().put("date",day.toString()).put("week",w+1).put("label",week.label).put("workout",runWorkout?.name ?: name ?: JSONObject.NULL)
                .also{if(run) it.put("sport","run")}
                .put("category",ride?.category ?: runWorkout?.category ?: JSONObject.NULL).put("minutes",ride?.let{minutes(it)} ?: runWorkout?.plannedMinutes(pace) ?: JSONObject.NULL).put("tss",ride?.tss ?: runWorkout?.load(pace) ?: JSONObject.NULL)
                .put("status",if(name==null)"rest" else when{countedDone->"done";day.isBefore(today)->"missed";day==today->"today";else->"planned"})
                .also{if(second!=null){val secondDone=plan.done.contains(TrainingPlan.key(w,d,true)) || sessionCompletion(plan,w,d,true,byDate,ftp,profile,findWorkout)?.done==true;val secondRun=if(second.sport=="run") RunWorkouts.find(second.name) else null;val secondRide=if(second.sport=="ride") findWorkout(second.name) else null;it.put("second",JSONObject().put("sport",second.sport).put("workout",secondRun?.name ?: secondRide?.name ?: second.name).put("category",secondRun?.category ?: secondRide?.category ?: JSONObject.NULL).put("status",if(secondDone)"done" else when{day.isBefore(today)->"missed";day==today->"today";else->"planned"}))}})
        }
        day=day.plusDays(1)
    }
    // currentWeek is 1-based and null when today falls outside the plan.
    return JSONObject().put("name",plan.name).put("description",plan.description).put("start",start.toString()).put("end",end.toString())
        .put("weeks",plan.weeks.size).put("currentWeek",plan.locate(today)?.let{it.first+1} ?: JSONObject.NULL)
        .put("weekLabels",JSONArray(plan.weeks.mapIndexed{i,it->"${i+1}: ${it.label}"})).put("days",days)
}
