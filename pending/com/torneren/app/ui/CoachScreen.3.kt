package com.torneren.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.torneren.app.AppViewModel
import com.torneren.app.t
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun NotesCard(vm: AppViewModel) {
    var open by remember { mutableStateOf(false) }
    var section by remember { mutableStateOf("discussion") }
    // Unsaved text per section, with the notes version it was based on.
    val drafts = remember { mutableStateMapOf<String, Pair<String, Long>>() }
    val scope = rememberCoroutineScope(); var saving by remember { mutableStateOf(false) }
    // An unsaved draft takes precedence over the saved text of the section.
    val text = drafts[section]?.first ?: vm.coachNoteSections[section].orEmpty()
    Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton({ open = !open }, Modifier.testTag("coachNotesToggle")) { Text(t("Notes")) }
        if (open) {
            Text(t("What the coach remembers about you between conversations. It can propose changes; you decide. Your own AI app connected to TorneRen sees them too."), style = MaterialTheme.typography.bodySmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { listOf("discussion", "health", "goals").forEach { name -> TextButton({ section = name }) { Text(name) } } }
            // The base version is taken at the first keystroke and kept on later edits, so a save
            // is checked against the notes the rider started editing from.
            OutlinedTextField(text, onValueChange = { drafts[section] = it.take(8000) to (drafts[section]?.second ?: vm.coachNotesVersion) }, modifier = Modifier.fillMaxWidth().testTag("coachNotes"), label = { Text(section) }, minLines = 3)
            // When the AI last changed this section.
            vm.coachNoteMarks?.optLong(section)?.let { mark ->
                if (mark > 0) Text(aiChangeLabel(mark), style = MaterialTheme.typography.bodySmall)
            }
            if (section == "health") {
                Text(t("Include dates from and to, when known."), style = MaterialTheme.typography.bodySmall)
                Text(t("TorneRen sends this section to Anthropic for the AI coach and to your AI app via MCP."), style = MaterialTheme.typography.bodySmall)
            }
            Text(t("At most 8000 characters in total."), style = MaterialTheme.typography.bodySmall)
            var confirm by remember { mutableStateOf(false) }
            if (confirm) HealthConfirmation({ confirm = false }, {
                confirm = false
                // This path always saves "health", so the request marks health sharing as
                // confirmed.
                saveNote(vm, scope, drafts, "health", text.trim()) { saving = it }
            })
            Button({
                val value = text.trim()
                // The limit covers all sections together, and the other sections count by their
                // saved text, not their drafts. For example, 7000 saved elsewhere plus 1200 here
                // makes 8200, which is rejected.
                val others = vm.coachNoteSections.filterKeys { it != section }.values.sumOf { it.length }
                if (others + value.length > 8000) {
                    vm.events.track("error", "where" to "coach", "code" to "invalid_tool_arguments")
                    vm.setMessage(t("At most 8000 characters in total."))
                } else if (section == "health" && value.isNotEmpty() && !vm.healthSharingConfirmed) confirm = true
                else saveNote(vm, scope, drafts, section, value) { saving = it }
            }, enabled = !saving, modifier = Modifier.testTag("coachNotesSave")) { Text(t("Save")) }
        }
    } }
}

/**
 * Saves one Notes section as a rider change, based on the notes version the
 * draft started from.
 */
private fun saveNote(vm: AppViewModel, scope: CoroutineScope,
                     drafts: MutableMap<String, Pair<String, Long>>, section: String,
                     value: String, setSaving: (Boolean) -> Unit) {
    setSaving(true)
    // The session is captured before launching, so a failure is reported only if that session is
    // still current when it arrives.
    val session = vm.events.captureSession()
    scope.launch {
        try {
            val ok = vm.changeCoachMemory(JSONObject().put("kind", "notes").put("section", section)
                .put("text", value).put("who", "rider").put("healthSharingConfirmed", section == "health")
                .put("base", drafts[section]?.second ?: vm.coachNotesVersion))
            if (ok) {
                // Drop the draft only if the rider hasn't typed since.
                if (drafts[section]?.first?.trim() == value) drafts.remove(section)
                vm.setMessage(t("Saved"))
            }
        } catch (e: Exception) {
            if (vm.events.isCurrent(session)) {
                vm.events.error("coach", e, session)
                vm.setMessage(t("Could not save the change"))
            }
        } finally {
            // The flag resets on success, on a false result and on an exception, so Save is
            // re-enabled in every case.
            setSaving(false)
        }
    }
}

/** Tells when the AI last changed a section, with the day and the time of day. */
private fun aiChangeLabel(timestampSeconds: Long): String {
    val now = java.time.LocalDate.now()
    val day = java.time.Instant.ofEpochSecond(timestampSeconds)
        .atZone(java.time.ZoneId.systemDefault()).toLocalDate()
    val when_ = ftpapi.coachNoteDayLabel(timestampSeconds, now.year, day.year)
    val time = java.time.Instant.ofEpochSecond(timestampSeconds)
        .atZone(java.time.ZoneId.systemDefault()).toLocalTime()
        .let { String.format(java.util.Locale.ROOT, "%02d:%02d", it.hour, it.minute) }
    // Both dates are in the system time zone, so "today" follows the device's calendar day.
    return if (day == now) t("Your AI changed this today") + " " + time
    else t("Your AI changed this") + " $when_ " + t("at") + " $time"
}
