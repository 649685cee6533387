/*
 * Shows the running-workout library: it loads the list once from the view model, filters it by
 * category and search words, and opens a full-screen dialog for the workout whose id is in the
 * saved selection. The text helpers format a workout's totals and each of its steps, and they
 * switch to Polish names and number formatting when Tr.polish is set. Without a threshold pace,
 * totals show only the timed part. With a threshold, duration, distance, pace and speed are
 * estimated. The details dialog owns two file-creation launchers that pass the chosen location to
 * the view model's export.
 */
package com.torneren.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.torneren.app.AppViewModel
import com.torneren.app.Tr
import com.torneren.app.data.RunLoad
import com.torneren.app.t
import com.torneren.app.tabScreenPadding
import com.torneren.app.workout.RunStep
import com.torneren.app.workout.RunWorkout
import java.util.Locale

val RunWorkout.displayName: String
    get() = if (Tr.polish) namePl else name

private val RunWorkout.displayDescription: String
    get() = if (Tr.polish) descriptionPl else description

/**
 * Rounds to one decimal place in the Polish or US locale, so 12.34 becomes "12,3" or "12.3".
 */
private fun fixed(value: Double): String =
    String.format(if (Tr.polish) Locale.forLanguageTag("pl-PL") else Locale.US, "%.1f", value)

fun runFactsText(workout: RunWorkout, threshold: Int?): String {
    // Without a threshold only the timed seconds are known, so any fixed-distance part is appended
    // as kilometres; otherwise the load computed with 300 is shown.
    if (threshold == null) {
        val summary = formatTime(workout.timedSeconds)
        return if (workout.fixedMeters > 0) {
            "$summary + ${fixed(workout.fixedMeters / 1000.0)} km"
        } else {
            "$summary · ${workout.load(300)} rTSS"
        }
    }
    val duration = workout.duration(threshold)
    val distance = workout.distance(threshold)
    // The "≈ " prefix on the total time is added only when the workout has fixed-distance parts.
    val estimate = if (workout.fixedMeters > 0) "≈ " else ""
    // Pace is seconds per km from duration / distance, and speed is 3600 · distance / duration;
    // for example, 3000 s over 10 km gives 300 s/km and 12.0 km/h.
    return "$estimate${formatTime(duration)} · ${workout.load(threshold)} rTSS\n" +
        t(
            "≈ {0} km · ≈ {1} min/km · ≈ {2} km/h",
            fixed(distance),
            RunLoad.paceText(duration / distance),
            fixed(3_600 * distance / duration),
        )
}

private fun stepText(step: RunStep, threshold: Int?): String {
    // A step is described by its metres when it has any, otherwise by its duration.
    val distance = if (step.meters > 0) "${step.meters} m" else formatTime(step.seconds)
    // The pace part appears only when a threshold is given; speed is 3600 / seconds per km, so 240
    // s/km gives 15.0 km/h.
    val pacePart = threshold?.let(step::pace)?.let { seconds ->
        t("{0} min/km · {1} km/h", RunLoad.paceText(seconds), fixed(3_600 / seconds))
    }
    // Parts that are null are dropped, so a missing pace or a zero grade leaves no empty " · "
    // separator.
    return listOf(
        t(step.kind),
        t("{0} · {1}% of threshold pace", distance, step.pacePercent),
        pacePart,
        step.grade.takeIf { it != 0 }?.let { t("{0}% grade", it) },
    ).filterNotNull().joinToString(" · ")
}

@Composable
fun RunWorkoutsScreen(vm: AppViewModel) {
    // The library stays null while loading. A null result from loadRunWorkouts sets loadFailed, so
    // the error text and the loading state can be told apart.
    var library by remember { mutableStateOf<List<RunWorkout>?>(null) }
    var loadFailed by remember { mutableStateOf(false) }
    // Keyed on vm, so the load runs once per view model and not on every recomposition.
    LaunchedEffect(vm) {
        library = vm.loadRunWorkouts()
        loadFailed = library == null
    }
    // Query, category and selection survive recreation through rememberSaveable; the library is
    // not saved and is loaded again.
    var query by rememberSaveable { mutableStateOf(value = "") }
    var category by rememberSaveable { mutableStateOf(value = "") }
    var selected by rememberSaveable { mutableStateOf<String?>(null) }
    val threshold = vm.profile.runProfile.thresholdPace
    val workouts = library ?: emptyList()
    val categories = remember(workouts) { workouts.map(RunWorkout::category).distinct() }
    // Every blank-separated word must appear, ignoring case, in the English or localized name or
    // description. An empty category matches all workouts. Tr.polish is a key because the display
    // fields depend on it. For example, "tempo hill" keeps only workouts that contain both words.
    val shown = remember(workouts, category, query, Tr.polish) {
        val words = query.split(' ').filter(String::isNotBlank)
        workouts.filter { workout ->
            (category.isEmpty() || category == workout.category) &&
                words.all { word ->
                    listOf(workout.name, workout.displayName, workout.description, workout.displayDescription)
                        .any { it.contains(word, ignoreCase = true) }
                }
        }
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = tabScreenPadding,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text(t("Run workouts"), style = MaterialTheme.typography.headlineSmall) }
        if (loadFailed) {
            item { Text(t("Workout library is not available."), color = MaterialTheme.colorScheme.error) }
        } else if (library != null) {
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    leadingIcon = { Icon(Icons.Rounded.Search, null) },
                    label = { Text(t("Search running workouts")) },
                )
            }
            item { CategoryChips(category, categories) { category = it } }
            if (threshold == null) {
                item { Text(t("Set threshold pace to see estimates for your profile.")) }
            }
            if (shown.isEmpty()) item { Text(t("No running workouts match the current filters.")) }
            // Keying rows by id keeps each row's state tied to its workout when the filter
            // changes.
            items(shown, key = { it.id }) { workout ->
                WorkoutItem(workout, shown, vm, selected, threshold) { selected = it }
            }
        }
    }
    // The selection is looked up in the full list rather than in shown, so the open dialog
    // survives a filter that hides the workout; an unknown id shows no dialog.
    workouts.firstOrNull { it.id == selected }?.let { workout ->
        RunWorkoutDetails(vm, workout, threshold) { selected = null }
    }
}

@Composable
fun RunOnTreadmillButton(vm: AppViewModel, workout: RunWorkout, onSelected: () -> Unit = {}) {
    val focusManager = LocalFocusManager.current
    // Focus is cleared and onSelected runs only when selectRun returns true.
    OutlinedButton(
        onClick = {
            if (vm.selectRun(workout)) {
                focusManager.clearFocus()
                onSelected()
            }
        },
        modifier = Modifier.fillMaxWidth().testTag("run-select"),
    ) {
        Text(t("Run on treadmill"))
    }
}

@Composable
private fun RunWorkoutDetails(
    vm: AppViewModel,
    workout: RunWorkout,
    threshold: Int?,
    close: () -> Unit,
) {
    // If the user cancels the picker, uri is null and nothing is exported. ZWO files use an XML
    // MIME type and FIT files use a binary one.
    val saveZwo = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/xml"),
    ) { uri -> uri?.let { vm.exportRunWorkout(it, workout, threshold, "zwo") } }
    val saveFit = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri -> uri?.let { vm.exportRunWorkout(it, workout, threshold, "fit") } }
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(Modifier.fillMaxSize()) {
            WorkoutDetailsContent(close, workout, threshold, vm, saveZwo, saveFit)
        }
    }
}

/** One chip per category with "All" (the empty category) first; the chosen one is marked. */
@Composable
private fun CategoryChips(selected: String, categories: List<String>, onSelect: (String) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        (listOf("") + categories).forEach { category ->
            FilterChip(
                selected = selected == category,
                onClick = { onSelect(category) },
                label = { Text(if (category.isEmpty()) t("All") else Tr.category(category)) },
            )
        }
    }
}

/**
 * One row of the list: name, category and the workout's totals. Tapping it records the opening and
 * selects the workout, which opens its details; a divider follows every row but the last shown.
 */
@Composable
private fun WorkoutItem(
    workout: RunWorkout,
    shown: List<RunWorkout>,
    vm: AppViewModel,
    selected: String?,
    threshold: Int?,
    onSelect: (String) -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().clickable { vm.openRunWorkout(); onSelect(workout.id) }.padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            workout.displayName,
            style = MaterialTheme.typography.titleMedium,
            color = if (selected == workout.id) MaterialTheme.colorScheme.primary else Color.Unspecified,
        )
        Text(Tr.category(workout.category), style = MaterialTheme.typography.bodySmall)
        Text(runFactsText(workout, threshold))
    }
    if (workout != shown.last()) HorizontalDivider()
}

/**
 * The details of one workout: description, totals and steps, "Run on treadmill" (which closes the
 * dialog once the run is selected), and the .zwo and .fit exports, each file named after the workout.
 */
@Composable
private fun WorkoutDetailsContent(
    close: () -> Unit,
    workout: RunWorkout,
    threshold: Int?,
    vm: AppViewModel,
    saveZwo: ManagedActivityResultLauncher<String, Uri?>,
    saveFit: ManagedActivityResultLauncher<String, Uri?>,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(workout.displayName, style = MaterialTheme.typography.headlineSmall)
        Text(Tr.category(workout.category), style = MaterialTheme.typography.labelLarge)
        Text(workout.displayDescription)
        Text(runFactsText(workout, threshold), fontWeight = FontWeight.Bold)
        if (threshold == null) {
            Text(t("Set your threshold pace in Profile for personalised pace, speed and distance."), style = MaterialTheme.typography.bodySmall)
        }
        workout.steps.forEach { Text("• " + stepText(it, threshold)) }
        if (workout.steps.any { it.grade != 0 }) {
            Text(t("Change the incline manually during hill repeats."), style = MaterialTheme.typography.bodySmall)
        }
        RunOnTreadmillButton(vm, workout, close)
        OutlinedButton(onClick = { saveZwo.launch("${workout.id}.zwo") }, modifier = Modifier.fillMaxWidth()) {
            Text(t("Save .zwo (Zwift)"))
        }
        Text(t("Zwift uses its 10 km pace setting as the reference. For matching targets, set it to your TorneRen threshold pace."), style = MaterialTheme.typography.bodySmall)
        OutlinedButton(onClick = { saveFit.launch("${workout.id}.fit") }, modifier = Modifier.fillMaxWidth()) {
            Text(t("Save .fit (Garmin)"))
        }
        if (threshold == null) {
            Text(t("Without a threshold pace the Garmin file has open targets, with no pace range."), style = MaterialTheme.typography.bodySmall)
        }
        TextButton(onClick = close) { Text(t("Close")) }
    }
}
