package com.torneren.app.coach

import com.torneren.app.plan.PlanGenerator
import com.torneren.app.t
import org.json.JSONArray
import org.json.JSONObject

const val NOTE_LIMIT = 8000

// Ordered sections of the coach memory, key to label.
val noteSections = linkedMapOf(
    "seasonGoal" to "Season goal",
    "events" to "Events",
    "health" to "Health and injuries",
    "timeEquipment" to "Time and equipment",
    "preferences" to "Preferences",
    "discussion" to "Conversation agreements"
)

// Quick-chat starter prompts, key to label.
val coachPrompts = linkedMapOf(
    "plan" to "Build me a plan",
    "week" to "Review my week",
    "pain" to "I feel unwell / I'm in pain"
)

// Read the note sections object as key → text. A missing "discussion" section
// falls back to the old "text" field, then to the legacy text; other missing
// sections are empty.
fun decodeNoteSections(data: JSONObject?, legacy: String = ""): Map<String, String> {
    val out = LinkedHashMap<String, String>()
    for ((key, _) in noteSections) {
        // A non-string value, including JSON null, counts as missing and takes the fallback below;
        // an empty string is kept as is.
        var v = data?.optJSONObject("sections")?.opt(key) as? String
        if (v == null) v = if (key == "discussion") (data?.opt("text") as? String) ?: legacy else ""
        out[key] = v
    }
    return out
}

// Profile fields, key to label; labels are translated when described.
val profileFields = linkedMapOf(
    "weightKg" to "Weight (kg)", "maxHr" to "Max heart rate", "restingHr" to "Resting heart rate",
    "lthr" to "Cycling threshold heart rate", "trainingDays" to "Training days", "trainingMinutes" to "Training time (min/week)",
    "trainer" to "Trainer", "powerMeter" to "Power meter", "hrMonitor" to "Heart rate monitor",
    "treadmill" to "Treadmill", "thresholdPace" to "Threshold pace (s/km)",
    "maxTreadmillSpeed" to "Treadmill speed limit (0.1 km/h)", "maxTreadmillIncline" to "Treadmill incline limit (%)")

fun describeProfile(fields: JSONObject?): List<String> {
    val out = mutableListOf<String>()
    for ((key, label) in profileFields) {
        // Absent keys are skipped, but an explicit JSON null is not Kotlin null, so it reaches the
        // "Cleared" branch.
        val v = fields?.opt(key) ?: continue
        val text = when {
            // Index i of the array matches dayNames[i]; days whose entry is false or absent are
            // left out.
            v is JSONArray -> PlanGenerator.dayNames.filterIndexed { i, _ -> v.optBoolean(i) }.joinToString(", ") { t(it) }
            v is Boolean -> if (v) t("Yes") else t("No")
            v == JSONObject.NULL -> t("Cleared")
            else -> v.toString()
        }
        out += "${t(label)} · $text"
    }
    return out
}

// The subset of `current` that differs from `base`; numbers compare by value.
fun profilePatch(current: JSONObject, base: JSONObject): JSONObject {
    val out = JSONObject()
    val keys = current.keys()
    while (keys.hasNext()) {
        val k = keys.next()
        val now = current.get(k); val was = base.opt(k)
        // Without the numeric case, 70 read as Int and 70.0 as Double would differ. Keys only in
        // base never appear in the patch.
        val same = if (now is Number && was is Number) now.toDouble() == was.toDouble() else now == was
        if (!same) out.put(k, now)
    }
    return out
}
