package com.torneren.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torneren.app.AppViewModel
import com.torneren.app.Tr
import com.torneren.app.ble.shownName
import com.torneren.app.t
import com.torneren.app.tabScreenPadding
import com.torneren.app.workout.RideState
import com.torneren.app.workout.Summary

/**
 * The Ride tab: the selected workout before the ride, the live ride with its controls, and after
 * the ride its summary, the feel question and, after a ramp test, the new FTP.
 */
@Composable
fun RideScreen(vm: AppViewModel, openWorkouts: () -> Unit) {
    val engine = vm.engine
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(tabScreenPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        when (engine.state) {
            RideState.IDLE -> ReadyToRide(vm, openWorkouts)
            RideState.RUNNING, RideState.PAUSED -> LiveRide(vm)
            RideState.FINISHED -> FinishedRide(vm)
        }
    }
}

/** The selected workout, the trainer it will drive and the start button. */
@Composable
private fun ReadyToRide(vm: AppViewModel, openWorkouts: () -> Unit) {
    val workout = vm.selected
    val trainer = vm.ble.trainer
    if (workout == null) {
        Text(t("No workout selected"), style = MaterialTheme.typography.headlineSmall)
        Text(t("Pick a workout from the list or import a .zwo file."))
    } else {
        Text(Tr.rideTitle(workout.name), style = MaterialTheme.typography.headlineSmall)
        Text(t(workout.description), style = MaterialTheme.typography.bodySmall)
        Text(t("Duration: {0}  •  FTP: {1} W", formatTime(workout.total), vm.profile.ftp))
        WorkoutChart(workout, Modifier.fillMaxWidth().height(120.dp), ftp = vm.profile.ftp)
    }
    OutlinedButton(onClick = openWorkouts) {
        Text(t(if (workout == null) "Choose workout" else "Change workout"))
    }
    Text(
        when {
            trainer == null || !trainer.connected -> t("Trainer: not connected – resistance will not be controlled")
            !trainer.canControl -> t("Trainer: {0} (no resistance control)", trainer.shownName)
            else -> t("Trainer: {0} ✓", trainer.shownName)
        },
        style = MaterialTheme.typography.bodySmall,
    )
    // Without a workout the ride is a free ride; it records just the same.
    Button(
        onClick = { vm.engine.start(workout) },
        modifier = Modifier.fillMaxWidth().testTag("ride-start"),
    ) { Text(t(if (workout == null) "Free ride" else "Start workout")) }
}

/** Live power, cadence and heart rate, the step and the time, with the ride's controls. */
@Composable
private fun LiveRide(vm: AppViewModel) {
    val engine = vm.engine
    val workout = engine.workout
    val ftp = vm.profile.ftp
    var confirmFinish by rememberSaveable { mutableStateOf(false) }
    Text(Tr.rideTitle(engine.title), style = MaterialTheme.typography.headlineSmall)
    if (workout != null) {
        WorkoutChart(
            workout, Modifier.fillMaxWidth().height(120.dp),
            position = engine.position, samples = engine.samples, ftp = ftp, intensity = engine.intensity,
        )
    }
    if (engine.state == RideState.PAUSED) {
        Text(t("PAUSED"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        if (engine.autoPaused) {
            Text(t("Paused because you stopped pedalling. Pedal to continue."))
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.weight(1f)) { Number(t("POWER"), vm.ble.power?.let { "$it W" } ?: "—", "") }
        Column(Modifier.weight(1f)) { Number(t("TARGET"), engine.target?.let { "$it W" } ?: "—", "") }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.weight(1f)) { Number(t("HEART RATE"), vm.ble.heartRate?.let { "$it bpm" } ?: "—", "") }
        Column(Modifier.weight(1f)) { Number(t("CADENCE"), vm.ble.cadence?.let { "$it rpm" } ?: "—", "") }
    }
    engine.stepInfo?.let { info ->
        Text(t("Step {0}/{1}", info.index + 1, info.count) + "  •  " + t("step ends in {0}", formatTime(info.remaining)))
    }
    Text(t("Elapsed: {0}", formatTime(engine.elapsed)))
    if (workout != null) {
        Text(t("Remaining: {0}", formatTime(workout.total - engine.position)))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = { engine.changeIntensity(-5) }) { Text("−5%") }
            Text(t("Intensity {0}%", engine.intensity))
            OutlinedButton(onClick = { engine.changeIntensity(5) }) { Text("+5%") }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (engine.state == RideState.PAUSED) {
            Button(onClick = engine::resume, modifier = Modifier.testTag("ride-resume")) { Text(t("Resume")) }
        } else {
            OutlinedButton(onClick = engine::pause, modifier = Modifier.testTag("ride-pause")) { Text(t("Pause")) }
        }
        if (workout != null) {
            OutlinedButton(onClick = engine::skipStep) { Text(t("Skip")) }
        }
        OutlinedButton(onClick = { confirmFinish = true }, modifier = Modifier.testTag("ride-finish")) {
            Text(t("Finish"))
        }
    }
    if (confirmFinish) {
        AlertDialog(
            onDismissRequest = { confirmFinish = false },
            title = { Text(t("Finish the ride?")) },
            text = { Text(t("The activity will be saved to History.")) },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmFinish = false
                        engine.finish()
                    },
                    modifier = Modifier.testTag("ride-finish-confirm"),
                ) { Text(t("Finish")) }
            },
            dismissButton = { TextButton(onClick = { confirmFinish = false }) { Text(t("Keep riding")) } },
        )
    }
}

/** The finished ride: its summary, how it felt and, after a ramp test, the estimated FTP. */
@Composable
private fun FinishedRide(vm: AppViewModel) {
    val engine = vm.engine
    val ride = engine.lastRide
    Text(t("Ride complete"), style = MaterialTheme.typography.headlineSmall)
    if (ride == null) {
        Text(t("The ride could not be saved to History."), color = MaterialTheme.colorScheme.error)
    }
    engine.summary?.let { RideSummary(it) }
    ride?.let { FeelEditor(vm, it.id, true) }
    // A ramp test on a real trainer gives an estimate; a simulated ride gives none.
    if (engine.workout?.rampTest == true && ride?.simulated == false) {
        RampTestResult(vm, engine.ftpEstimate)
    }
    Button(onClick = engine::reset, modifier = Modifier.fillMaxWidth()) { Text(t("Close")) }
}

/** The ride's figures, its time in zones and its intervals. */
@Composable
private fun RideSummary(s: Summary) {
    Fact(t("Ride time"), formatTime(s.seconds))
    Fact(t("Average power"), "${s.avgPower} W")
    Fact(t("Normalized power (NP)"), "${s.normalizedPower} W")
    Fact(t("Max power"), "${s.maxPower} W")
    Fact(t("Work"), "${s.kj} kJ")
    Fact(t("Training stress"), "${s.tss} TSS")
    s.avgHr?.let { Fact(t("Average heart rate"), "$it bpm") }
    s.maxHr?.let { Fact(t("Max heart rate"), "$it bpm") }
    s.avgCadence?.let { Fact(t("Average cadence"), "$it rpm") }
    if (s.distanceKm > 0) {
        Fact(t("Distance"), "%.1f km".format(Tr.locale, s.distanceKm))
    }
    ZoneTimes(s)
    IntervalDetails(s.intervals)
}

/** The FTP a ramp test estimates, with a button to put it in the profile. */
@Composable
private fun RampTestResult(vm: AppViewModel, estimate: Int?) {
    Label(t("Ramp test result"))
    when {
        estimate == null ->
            Text(t("The test was too short to estimate FTP – it needs at least one minute of riding."))
        estimate !in 50..600 ->
            Text(t("Estimated FTP: {0} W. That is outside the 50–600 W range, so it was not offered for your profile.", estimate))
        else -> {
            Text(t("Estimated FTP: {0} W", estimate), style = MaterialTheme.typography.titleMedium)
            Text(t("75% of your best one-minute power. Your profile is set to {0} W.", vm.profile.ftp))
            if (vm.profile.ftp == estimate) {
                Text(t("Your profile already uses this FTP ✓"))
            } else {
                Button(onClick = {
                    vm.saveProfile(vm.profile.copy(ftp = estimate), "ramp")
                    vm.message = t("FTP set to {0} W", estimate)
                }) { Text(t("Set FTP to {0} W", estimate)) }
            }
        }
    }
}
