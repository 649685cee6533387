/*
 * Converts the plan set between JSON and TrainingPlan objects. parsePlans reads the "plans" array
 * and the active plan id, and plansToJson writes them back in the same shape. Missing arrays read
 * as empty.
 */
package com.torneren.app.plan

import org.json.JSONArray
import org.json.JSONObject

/** JSON (de)serialization of the plan set. */
fun parsePlans(root: JSONObject): Pair<String?, List<TrainingPlan>> {
    val plans = ArrayList<TrainingPlan>()
    val arr = root.optJSONArray("plans") ?: JSONArray()
    for (i in 0 until arr.length()) {
        val p = arr.getJSONObject(i)
        val plan = TrainingPlan(
            id = p.getString("id"), name = p.optString("name"),
            description = p.optString("description"), start = p.optString("start"),
            coachChangedAt = p.optLong("coachChangedAt").takeIf { it > 0 })
        val weeksArr = p.optJSONArray("weeks") ?: JSONArray()
        for (w in 0 until weeksArr.length()) {
            val weekJ = weeksArr.getJSONObject(w)
            val daysJ = weekJ.optJSONArray("days") ?: JSONArray()
            val sportsJ = weekJ.optJSONArray("daySports")
            val days2J = weekJ.optJSONArray("days2")
            val week = PlanWeek(
                label = weekJ.optString("label"),
                coachBreak = weekJ.optBoolean("coachBreak"))
            // Only the first seven entries are read; longer arrays are cut and shorter ones leave
            // the remaining days null.
            for (d in 0 until minOf(7, daysJ.length())) {
                week.days[d] = if (daysJ.isNull(d)) null else daysJ.getString(d)
                // Only "run" is kept; any other sport string leaves the default null, which
                // PlanWeek.sport reads as ride.
                if (sportsJ?.optString(d) == "run") week.daySports[d] = "run"
                // A second slot is kept only when that day's top slot is filled, so a parsed day
                // never has days2 without days.
                if (week.days[d] != null && days2J != null && d < days2J.length() && !days2J.isNull(d))
                    week.days2[d] = days2J.getString(d)
            }
            plan.weeks.add(week)
        }
        val doneJ = p.optJSONArray("done") ?: JSONArray()
        for (d in 0 until doneJ.length()) plan.done.add(doneJ.getString(d))
        plans.add(plan)
    }
    // A JSON null or an empty string both give a null active id, matching plansToJson, which
    // writes a null id as "".
    val active = if (root.isNull("activeId")) null else root.optString("activeId").takeIf { it.isNotEmpty() }
    return active to plans
}

fun plansToJson(activeId: String?, plans: List<TrainingPlan>): JSONObject {
    val arr = JSONArray()
    for (p in plans) {
        val weeksArr = JSONArray()
        for (w in p.weeks) {
            val daysArr = JSONArray()
            for (d in w.days) daysArr.put(d ?: JSONObject.NULL)
            val o = JSONObject().put("label", w.label).put("days", daysArr)
            if (w.coachBreak) o.put("coachBreak", true)
            // daySports is omitted when every top slot is a ride; parsing then sees a null array
            // and leaves all days as ride.
            if (w.daySports.any { it != null }) o.put("daySports", JSONArray(w.daySports.map { it ?: JSONObject.NULL }))
            o.put("days2", JSONArray(w.days2.map { it ?: JSONObject.NULL }))
            weeksArr.put(o)
        }
        val plan = JSONObject().put("id", p.id).put("name", p.name)
            .put("description", p.description).put("start", p.start).put("weeks", weeksArr)
            .put("done", JSONArray(p.done.toList()))
        p.coachChangedAt?.let { plan.put("coachChangedAt", it) }
        arr.put(plan)
    }
    return JSONObject().put("activeId", activeId ?: "").put("plans", arr)
}
