package com.torneren.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.torneren.app.AppViewModel
import com.torneren.app.t
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

private val PROFILE_FIELDS = listOf(
    "heightCm",
    "weightKg",
    "waist",
    "restingHr",
    "maxHr",
    "trainingDays",
    "gymAccess",
    "trainer",
    "powerMeter",
    "hrMonitor",
    "equipment",
    "treadmill",
    "finitePotential",
    "thresholdPace",
)

/**
 * Fields without an explicit label fall back to the key with its first letter upper-cased and
 * passed through t, so "maxHr" becomes t("MaxHr").
 */
private fun labelFor(field: String): String = when (field) {
    "heightCm" -> "Height (cm)"
    "waist" -> "Waist"
    "restingHr" -> "Resting HR"
    "finitePotential" -> "Finite potential"
    "thresholdPace" -> "Threshold pace"
    else -> t(field.replaceFirstChar { it.uppercase() })
}

private val YESNO_FIELDS = setOf("trainer", "powerMeter", "hrMonitor", "treadmill")

@Composable
private fun ProfileEditor(vm: AppViewModel) {
    var show by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    var field by remember { mutableStateOf("weightKg") }
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // These three fields come from the typed profile. Every other field is read from the coach
    // JSON, where a missing key or a missing coachProfile gives null.
    val cur = when (field) {
        "weightKg" -> vm.profile.weightKg
        "restingHr" -> vm.profile.restingHr
        "maxHr" -> vm.profile.maxHr
        "thresholdPace" -> vm.profile.runProfile.thresholdPace
        else -> vm.coachProfile?.opt(field)
    }
    // The draft is re-created when the selected field or the stored value's text changes, so
    // switching fields or a completed save replaces any unsaved typing.
    var draft by remember(field, cur?.toString()) {
        mutableStateOf(
            when (cur) {
                is JSONArray -> (0 until cur.length()).joinToString("") { if (cur.getBoolean(it)) "1" else "0" }
                is Boolean -> if (cur) "1" else "0"
                // JSONObject.NULL is org.json's marker for an explicit JSON null, distinct from
                // Kotlin null; both show as an empty box.
                null, JSONObject.NULL -> ""
                else -> cur.toString()
            },
        )
    }
    val yesno = field in YESNO_FIELDS

    // Stores the draft (or clears the field) while the buttons stay disabled.
    fun save(clear: Boolean) {
        // The flag is set before launching, so a second tap cannot start an overlapping save.
        saving = true
        scope.launch {
            try {
                if (yesno) {
                    vm.setCoachProfileString(field, if (clear) null else draft, clear = clear)
                } else {
                    vm.setCoachProfile(field, if (clear) null else draft, clear = clear)
                }
            } finally {
                // This runs in finally so the buttons are re-enabled even if the setter throws or
                // the coroutine is cancelled.
                saving = false
            }
        }
    }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            TextButton({ show = !show }) { Text(t("You")) }
            // A missing timestamp yields 0 from optLong, which hides the label.
            val lu = vm.coachProfile?.optLong("coachChangedAt") ?: 0L
            if (lu > 0) {
                Text(aiChangeLabel(lu), style = MaterialTheme.typography.bodySmall)
            }
            if (show) {
                TextButton({ menuOpen = true }) { Text(labelFor(field)) }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    for (item in PROFILE_FIELDS) {
                        DropdownMenuItem(
                            text = { Text(labelFor(item)) },
                            onClick = { field = item; menuOpen = false },
                        )
                    }
                }
                OutlinedTextField(
                    draft,
                    { draft = it },
                    Modifier.testTag("coachProfileValue"),
                    label = { Text(t("Value")) },
                    singleLine = true,
                )
                if (field == "trainingDays") {
                    Text(t("Enter seven 0s or 1s, starting on Monday."))
                }
                if (yesno) {
                    Text(t("Enter 1 for Yes or 0 for No."))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Button(
                        { save(clear = false) },
                        Modifier.testTag("coachProfileSave"),
                        enabled = !saving,
                    ) {
                        Text(t("Save"))
                    }
                    OutlinedButton(
                        { save(clear = true) },
                        Modifier.testTag("coachProfileClear"),
                        enabled = !saving,
                    ) {
                        Text(t("Clear"))
                    }
                }
            }
        }
    }
}
