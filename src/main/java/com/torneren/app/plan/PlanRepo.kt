package com.torneren.app.plan

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.torneren.app.data.Completion
import com.torneren.app.data.RideRecord
import com.torneren.app.data.bestCompletion
import com.torneren.app.data.deleteAccountFile
import com.torneren.app.workout.Workout
import org.json.JSONObject
import java.io.File
import java.time.LocalDate

/**
 * Persists built plans on the device, in a single JSON file.
 */
class PlanRepo(context: Context) {
    private val file = File(context.filesDir, "plans.json")
    private val planList = mutableListOf<TrainingPlan>()
    val plans: List<TrainingPlan> get() = planList

    var activeId: String? by mutableStateOf(null)
        private set

    /** Bumped on every write or clear, so observers recompose. */
    var version by mutableIntStateOf(0)
        private set

    /** Fired after every save. */
    var onChanged: (() -> Unit)? = null

    /** Local change time and the server version the local data descends from. */
    var updated: Long = 0
        private set
    var baseVersion: Long = 0
        private set
    var baseData: JSONObject? = null
        private set

    val active: TrainingPlan? get() = planList.firstOrNull { it.id == activeId }

    init {
        // A missing or unparsable file leaves the library empty instead of failing construction.
        runCatching {
            if (file.exists()) {
                val root = JSONObject(file.readText())
                val (id, loaded) = parse(root)
                activeId = id
                planList += loaded
                updated = root.optLong("updated")
                baseVersion = root.optLong("baseVersion")
                baseData = root.optJSONObject("baseData")
            }
        }
    }

    private fun parse(root: JSONObject): Pair<String?, List<TrainingPlan>> = parsePlans(root)

    private fun write() {
        // A failed write is ignored, but version still advances so observers redraw from the
        // in-memory list.
        runCatching { file.writeText(exportSync().put("updated", updated).put("baseVersion", baseVersion).put("baseData", baseData).toString()) }
        version++
    }

    fun clear() {
        planList.clear()
        activeId = null
        updated = 0
        baseVersion = 0
        baseData = null
        file.deleteAccountFile()
        version++
    }

    /** The whole library as JSON, for sync. */
    fun exportSync(): JSONObject = plansToJson(activeId, plans)

    fun save() {
        // Keeps updated strictly increasing even if the clock goes back or two saves fall in the
        // same millisecond. With updated at 1000 and a clock of 900, the result is 1001.
        updated = maxOf(System.currentTimeMillis(), updated + 1)
        write()
        onChanged?.invoke()
    }

    /**
     * Replaces the library with [data]. A merge also keeps local plans missing from
     * [data] and the local active plan if [data] has none; only then is it saved as
     * a local change.
     */
    fun importSync(data: JSONObject, newUpdated: Long, merge: Boolean) {
        val (id, loaded) = parse(data)
        // These record what the server sent, before any local plans are merged in.
        baseVersion = newUpdated
        baseData = data
        var result = loaded
        var newId = id
        var changed = false
        if (merge) {
            // Plans are matched by id. The incoming copy wins, and local-only plans are appended
            // after the incoming ones.
            for (plan in planList) if (result.none { it.id == plan.id }) { result = result + plan; changed = true }
            if (newId == null && activeId != null) { newId = activeId; changed = true }
        }
        planList.clear()
        planList += result
        activeId = newId
        updated = newUpdated
        // A plain replace is written without save(), so updated stays at newUpdated and onChanged
        // does not fire. Only a merge that kept local data counts as a local change.
        if (changed) save() else write()
    }

    fun find(id: String?): TrainingPlan? = planList.firstOrNull { it.id == id }

    fun add(plan: TrainingPlan) { planList.add(0, plan); save() }

    fun delete(plan: TrainingPlan) {
        planList.remove(plan)
        if (activeId == plan.id) activeId = null
        save()
    }

    fun activate(plan: TrainingPlan, monday: LocalDate) {
        plan.start = monday.toString()
        plan.done.clear()
        activeId = plan.id
        save()
    }

    fun deactivate() { activeId = null; save() }

    companion object {
        /**
         * Completion for a plan workout: the best matching ride on that day, if the
         * workout's sport is the one the day is scheduled for.
         */
        internal fun completion(
            plan: TrainingPlan, week: Int, day: Int, workout: Workout?,
            ridesByDate: Map<LocalDate, List<RideRecord>>, ftp: Int,
        ): Completion? {
            val date = plan.dateOf(week, day) ?: return null
            // Only the day's first sport is compared. A null workout or a mismatch gives no
            // completion.
            val scheduled = workout?.takeIf { it.sport == plan.weeks[week].sport(day) } ?: return null
            return bestCompletion(scheduled, ridesByDate[date] ?: emptyList(), ftp)
        }

        /** The Monday of the week containing [date]. */
        fun mondayOf(date: LocalDate): LocalDate {
            val weekday = date.dayOfWeek.value // 1 = Monday ... 7 = Sunday
            // Sunday has value 7, so it steps back six days.
            return date.minusDays((weekday - 1).toLong())
        }
    }

    /** Today's scheduled ride name from the active plan. */
    fun todayWorkoutName(): String? {
        val plan = active ?: return null
        val (week, day) = plan.locate(LocalDate.now()) ?: return null
        val w = plan.weeks[week]
        return when {
            w.sport(day) == "ride" -> w.days[day]
            w.secondSport(day) == "ride" -> w.days2[day]
            else -> null
        }
    }
}
