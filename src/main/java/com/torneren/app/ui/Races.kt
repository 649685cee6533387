/*
 * Shows the rider's next upcoming race in a card, and lets them add, edit or delete races through
 * a chain of Compose dialogs. ManageRaces holds all the dialog state. Its list dialog opens either
 * RaceEditor or a delete confirmation, and both send a JSON action to vm.saveRace along with the
 * races version captured when the action started. When saveRace reports a conflict, its callback
 * stores the reported version as the new base and explains the change, so the next save is sent
 * against that version. RaceEditor turns the form text into a Race before handing it back, and
 * RaceChoice is the dropdown used for sport, race type and priority.
 */
package com.torneren.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torneren.app.AppViewModel
import com.torneren.app.Tr
import com.torneren.app.plan.Race
import com.torneren.app.plan.raceDetails
import com.torneren.app.plan.raceDisplayDate
import com.torneren.app.plan.raceKinds
import com.torneren.app.plan.raceSports
import com.torneren.app.t
import java.text.DateFormat
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Date
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun NextRace(races: List<Race>) {
    val today = LocalDate.now()
    // Picks the first race in list order dated today or later. If there is none, it returns before
    // drawing anything, so no card appears.
    val next = races.firstOrNull { !it.date.isBefore(today) } ?: return
    // Rounds the day gap up to whole weeks. For example, 8 days gives (8+6)/7 = 2, 7 days gives 1,
    // and a race today gives 0.
    val weeks = ((ChronoUnit.DAYS.between(today, next.date).toInt()) + 6) / 7
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(t("Next race"), style = MaterialTheme.typography.titleSmall)
            Text(next.name)
            Text(
                t("{0} · {1} · {2} to go", raceDisplayDate(next), next.priority, Tr.count(weeks, "week", "weeks")),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/** Button + dialogs for adding, editing or deleting a race. */
@Composable
fun ManageRaces(vm: AppViewModel) {
    // Controls the race list dialog. It stays true while the editor or delete dialog is shown, so
    // the list comes back when they close.
    var open by remember { mutableStateOf(false) }
    // True while RaceEditor is shown. selected is the race it was opened with, and null means a
    // new race.
    var editing by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<Race?>(null) }
    var deleting by remember { mutableStateOf<Race?>(null) }
    // Holds the races version captured when Edit, Delete or Add is pressed. It is replaced by the
    // conflict's version after a rejected save.
    var base by remember { mutableStateOf(0L) }
    var conflictText by remember { mutableStateOf("") }
    // Holds the id sent with a save. A null id makes the action "add". A conflict can change this
    // while the editor stays open.
    var editingId by remember { mutableStateOf<String?>(null) }
    // Set while a save runs. It disables the Save, Delete and Cancel buttons and blocks dismissing
    // the dialogs.
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Read at composition. The button handlers copy this value into base, so a save checks against
    // the list the rider was looking at.
    val version = vm.racesVersion

    OutlinedButton(onClick = { open = true }) { Text(t("Races")) }
    // Hides the list while the editor or delete dialog is up, so only one dialog is shown at a
    // time.
    if (open && !editing && deleting == null) {
        AlertDialog(
            onDismissRequest = { open = false },
            title = { Text(t("Races")) },
            text = {
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (vm.races.isEmpty()) Text(t("No races saved."))
                    for (race in vm.races) {
                        Text(race.name, style = MaterialTheme.typography.titleSmall)
                        Text(raceDetails(race))
                        race.coachChangedAt?.let {
                            Text(
                                t("Changed by AI · {0}", DateFormat.getDateTimeInstance().format(Date(it))),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Row(verticalAlignment = Alignment.Top) {
                            TextButton(
                                onClick = { base = version; selected = race; editingId = race.id; conflictText = ""; editing = true },
                            ) { Text(t("Edit")) }
                            TextButton(onClick = { base = version; deleting = race }) {
                                Text(t("Delete"), color = MaterialTheme.colorScheme.error)
                            }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    base = version
                    selected = null
                    editingId = null
                    conflictText = ""
                    editing = true
                }) { Text(t("Add race")) }
            },
            dismissButton = { TextButton(onClick = { open = false }) { Text(t("Close")) } }
        )
    }
    if (editing) {
        RaceEditor(
            race = selected,
            busy = busy,
            conflictText = conflictText,
            onClose = { editing = false },
            onInvalid = { vm.events.track("error", "where" to "races", "code" to "invalid_tool_arguments") },
            onSave = { saved ->
                val id = editingId
                busy = true
                scope.launch {
                    // Sends {"action": "add" or "edit", "id": id or JSON null, "race": ...}. The
                    // action is "add" exactly when editingId is null. The trailing lambda runs
                    // only when saveRace reports a conflict.
                    val ok = vm.saveRace(JSONObject().put("action", if (id == null) "add" else "edit").put("id", id ?: JSONObject.NULL).put("race", saved.json()), base) { conflict ->
                        base = conflict.version
                        // If a current saved race exists, the editor shows it and the next save
                        // edits it. Without one, the message depends on whether this was an add or
                        // an edit of a race that is now gone.
                        conflictText = conflict.current?.let { t("Current saved race: {0}", it.name + " · " + raceDetails(it)) }
                            ?: if (id == null) t("The race list changed. Save again to add this race.")
                            else t("This race was deleted. Save again to add it as a new race.")
                        // Retargets the next save. For example, editing a race that was deleted
                        // gives a null current, so id becomes null and pressing Save again sends
                        // "add".
                        editingId = conflict.current?.id
                    }
                    // A failed save leaves the editor open with the conflict text, so the rider
                    // can review it and save again. busy is cleared either way.
                    if (ok) editing = false
                    busy = false
                }
            }
        )
    }
    // A non-null deleting shows the confirmation. Cancel only clears deleting, and open is still
    // true, so the list dialog returns.
    deleting?.let { race ->
        AlertDialog(
            onDismissRequest = { if (!busy) deleting = null },
            title = { Text(t("Delete race?")) },
            text = { Text(race.name) },
            confirmButton = {
                TextButton(
                    enabled = !busy,
                    onClick = {
                        busy = true
                        scope.launch {
                            // A removal is a race edit with action "remove". On a conflict the
                            // account's races are already applied; the rider is asked to review them.
                            vm.saveRace(JSONObject().put("action", "remove").put("id", race.id), base) {
                                // Only a message is shown here. base is not updated, unlike the
                                // edit path.
                                vm.message = t("Your account data changed. Review the race again.")
                            }
                            // The dialog closes once saveRace returns; its result is not checked
                            // here.
                            deleting = null
                            // Re-enables the buttons after the dialog has closed, whatever
                            // saveRace returned.
                            busy = false
                        }
                    }
                ) { Text(t("Delete")) }
            },
            dismissButton = {
                TextButton(enabled = !busy, onClick = { deleting = null }) { Text(t("Cancel")) }
            }
        )
    }
}

/** Add or edit one race. */
@Composable
private fun RaceEditor(
    race: Race?,
    busy: Boolean,
    conflictText: String,
    onClose: () -> Unit,
    onInvalid: () -> Unit,
    onSave: (Race) -> Unit
) {
    // The remember blocks have no keys. The fields are seeded from race only when the editor
    // enters composition, which happens fresh each time editing turns true.
    var name by remember { mutableStateOf(race?.name.orEmpty()) }
    // Dates are edited as text in LocalDate's ISO form. A new race starts at today's date.
    var date by remember { mutableStateOf((race?.date ?: LocalDate.now()).toString()) }
    var distance by remember { mutableStateOf(race?.distanceKm?.toString().orEmpty()) }
    // New races default to sport "ride", kind "road" and priority "A". The kind default must be a
    // key of raceKinds for the sport, or the dropdown lookup fails.
    var sport by remember { mutableStateOf(race?.sport ?: "ride") }
    var kind by remember { mutableStateOf(race?.kind ?: "road") }
    var priority by remember { mutableStateOf(race?.priority ?: "A") }
    var invalid by remember { mutableStateOf(false) }
    val scroll = rememberScrollState()
    // A rejected save reports through the text above the fields; bring it into view.
    LaunchedEffect(conflictText) { if (conflictText.isNotEmpty()) scroll.scrollTo(0) }

    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        title = { Text(if (race == null) t("Add race") else t("Edit race")) },
        text = {
            Column(
                Modifier
                    .heightIn(max = 480.dp)
                    .verticalScroll(scroll),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (conflictText.isNotEmpty()) {
                    Text(conflictText, color = MaterialTheme.colorScheme.error)
                }
                // Caps the name at 100 characters as it is typed.
                OutlinedTextField(value = name, onValueChange = { name = it.take(100) }, label = { Text(t("Race name")) }, singleLine = true)
                OutlinedTextField(
                    value = date,
                    onValueChange = { date = it.take(10) },
                    label = { Text(t("Race date")) },
                    placeholder = { Text("YYYY-MM-DD") },
                    singleLine = true
                )
                RaceChoice(t("Sport"), sport, raceSports) { chosen ->
                    sport = chosen
                    // Switching sport resets kind to the first key of that sport's map. This keeps
                    // kind a valid key for the getValue lookup on the next line.
                    kind = raceKinds.getValue(chosen).keys.first()
                }
                RaceChoice(t("Race type"), kind, raceKinds.getValue(sport)) { kind = it }
                // Distance is free text and is only checked when Save is pressed.
                OutlinedTextField(value = distance, onValueChange = { distance = it }, label = { Text(t("Distance (km)")) }, singleLine = true)
                // The priority labels equal their keys. They are still passed through t in
                // RaceChoice.
                RaceChoice(t("Race priority"), priority, mapOf("A" to "A", "B" to "B", "C" to "C")) { priority = it }
                Text(
                    t("A: peak and taper. B: a few easier days. C: train as planned."),
                    style = MaterialTheme.typography.bodySmall
                )
                if (invalid) {
                    Text(
                        t("Enter a race name, date, sport, type, distance and priority."),
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    val parsedDate = runCatching { LocalDate.parse(date.trim()) }.getOrNull()
                    val parsedDistance = distance.trim().toDoubleOrNull()
                    if (name.trim().isEmpty() || parsedDate == null || parsedDistance == null) {
                        invalid = true
                        // Only reports the event. The editor stays open and keeps what was typed.
                        onInvalid()
                    } else {
                        // Carries the edited race's id, or an empty one for a new race, alongside the
                        // form values.
                        onSave(
                            Race(
                                id = race?.id.orEmpty(),
                                name = name.trim(),
                                date = parsedDate,
                                sport = sport,
                                kind = kind,
                                distanceKm = parsedDistance,
                                priority = priority,
                            )
                        )
                    }
                }
            ) { Text(t("Save race")) }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = onClose) { Text(t("Cancel")) } }
    )
}

/** Pick one key from [options]; the button shows the current option's translated label. */
@Composable
private fun RaceChoice(label: String, current: String, options: Map<String, String>, onChoose: (String) -> Unit) {
    // Each RaceChoice keeps its own open flag, so only the menu that was tapped expands.
    var expanded by remember { mutableStateOf(false) }
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium)
        // options.getValue throws if current is not a key. Callers must keep current inside the
        // map they pass.
        OutlinedButton(onClick = { expanded = true }) { Text(t(options.getValue(current))) }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Menu items follow the map's iteration order. Choosing one closes the menu before
            // passing its key, not its label, to onChoose.
            options.forEach { (key, value) ->
                DropdownMenuItem(text = { Text(t(value)) }, onClick = {
                    expanded = false
                    onChoose(key)
                })
            }
        }
    }
}
