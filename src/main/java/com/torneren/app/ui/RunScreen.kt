/*
 * Renders the treadmill run screen for the view model's run engine, reading engine state on each
 * recomposition and sending button taps back to engine methods. In READY it offers a manual start
 * and, behind an experimental flag, a controlled start that first asks for a one-time safety
 * confirmation. In FINISHED it reports whether the run was saved and offers retry or Strava
 * actions. Every other state shows live targets, a countdown and metrics. The pinned bottom area
 * shows notices and controls, which depend on whether the run is active and whether a stop is in
 * progress.
 */
package com.torneren.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.torneren.app.AppViewModel
import com.torneren.app.Tr
import com.torneren.app.data.RunLoad
import com.torneren.app.t
import com.torneren.app.workout.RunMode
import com.torneren.app.workout.RunState

@Composable
fun RunScreen(vm: AppViewModel) {
  val run = vm.runEngine
  // With no workout loaded the screen composes nothing at all.
  val workout = run.workout ?: return
  val state = run.state
  val ride = run.lastRide

  // Keyed on the ride id, so the sync starts once for each newly saved ride rather than on every
  // recomposition; simulated rides are never synced.
  LaunchedEffect(ride?.id) {
    if (ride != null && !ride.simulated) vm.syncFinishedRun()
  }

  // Saveable, so an open safety dialog survives configuration changes such as rotation.
  var showSafety by rememberSaveable { mutableStateOf(false) }

  if (showSafety) {
    // Confirming records the acceptance before starting. Later controlled starts check
    // vm.treadmillSafetyAccepted and skip this dialog.
    AlertDialog(
      onDismissRequest = { showSafety = false },
      title = { Text(t("Treadmill safety")) },
      text = { Text(t("Clip the safety key to your clothing. The app does not replace the STOP button on the treadmill. The app changes speed and incline automatically after three beeps. Keep your phone unmuted and make sure you can hear the beeps on the selected audio output.")) },
      confirmButton = {
        TextButton(
          onClick = {
            showSafety = false
            vm.acceptTreadmillSafety()
            run.start(RunMode.CONTROLLED, vm.profile)
          },
          modifier = Modifier.testTag("run-safety-confirm"),
        ) { Text(t("I understand")) }
      },
      dismissButton = { TextButton(onClick = { showSafety = false }) { Text(t("Cancel")) } },
    )
  }

  // Back pauses an active run instead of leaving. An inactive run is cleared. While a stop is in
  // progress, back is consumed and does nothing, matching the disabled Close button.
  BackHandler {
    when {
      run.active -> run.pause()
      !run.stopping -> run.clear()
    }
  }

  Column(
    Modifier.fillMaxSize().imePadding().padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    // weight(1f) gives the scrollable content the leftover height, so the notices and control
    // buttons below stay pinned at the bottom.
    Column(
      Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      Text(workout.displayName, style = MaterialTheme.typography.headlineSmall)
      when (state) {
        RunState.READY -> {
          // Without a threshold pace, neither start button is offered.
          if (vm.profile.runProfile.thresholdPace == null) {
            Text(t("Set your threshold pace in Profile to start this run."))
          } else {
            Text(t("Manual mode shows the target pace. Use the treadmill controls to start, adjust and stop the belt."))
            Button(
              onClick = { run.start(RunMode.MANUAL, vm.profile) },
              Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("run-start-manual"),
            ) { Text(t("Start manual run")) }
            if (vm.experimentalTreadmillControl) {
              // When not allowed, the controlled button is still shown but disabled, with the
              // reason above it.
              val allowed = run.canControl(vm.profile)
              if (!allowed) {
                Text(t("Controlled mode requires a connected treadmill that supports this workout within your profile limits."))
              }
              OutlinedButton(
                onClick = {
                  if (vm.treadmillSafetyAccepted) {
                    run.start(RunMode.CONTROLLED, vm.profile)
                  } else {
                    showSafety = true
                  }
                },
                Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("run-start-controlled"),
                enabled = allowed,
              ) { Text(t("Start controlled run (experimental)")) }
            }
          }
        }

        // Title cases: a saved ride gives "Run saved"; no ride with recorded seconds means saving
        // failed; no ride and zero seconds means nothing was recorded. Retry is offered only in
        // the failure case.
        RunState.FINISHED -> {
          Text(
            t(
              ride?.let { "Run saved" }
                ?: if (run.seconds > 0) "Could not save the run" else "No run recorded",
            ),
            style = MaterialTheme.typography.titleLarge,
          )
          if (ride == null && run.seconds > 0) {
            OutlinedButton(onClick = run::saveFinishedRun) { Text(t("Retry saving run")) }
          }
          ride?.let { saved ->
            Text(formatTime(saved.summary.seconds))
            if (!saved.simulated) {
              StravaUploadButton(vm, saved.id)
              // The Strava link appears only once the history entry for this ride carries an
              // activity id.
              vm.history.rides.firstOrNull { it.id == saved.id }?.stravaActivityId?.let {
                ViewOnStravaLink(it)
              }
            }
          }
        }

        else -> {
          Text(t(if (run.mode == RunMode.CONTROLLED) "Controlled treadmill mode (experimental)" else "Manual mode"))
          if (state == RunState.PAUSED) {
            Text(t("Run paused"), modifier = Modifier.testTag("run-paused"))
          }
          // Every state other than READY and FINISHED is expected to have a current step; a null
          // step throws IllegalStateException here.
          val step = checkNotNull(run.step)
          Text(t(step.kind))
          // Converts km/h to seconds per km, e.g. 12 km/h gives 3600 / 12 = 300. A null or zero
          // speed yields null instead of dividing by zero.
          val pace = run.targetSpeed?.takeIf { it > 0 }?.let { 3600.0 / it }
          Text(t("Target pace: {0} min/km", RunLoad.paceText(pace)))
          if (run.mode == RunMode.CONTROLLED) {
            run.targetIncline?.let {
              Text(t("Target incline: {0}%", number(it)))
            }
          }

          if (state == RunState.COUNTDOWN) {
            val countdown = run.countdown
            val text = when {
              // A null countdown means the settings are still being applied and the beep countdown
              // has not begun.
              countdown == null -> t("Applying treadmill settings…")
              run.countdownIncludesIncline -> t(
                "Speed {0} km/h, incline {1}% in {2} s",
                number(run.targetSpeed),
                number(run.targetIncline),
                countdown,
              )
              else -> t("Speed changes to {0} km/h in {1} s", number(run.targetSpeed), countdown)
            }
            Text(
              text = text,
              modifier = Modifier.testTag("run-countdown"),
              style = MaterialTheme.typography.titleLarge,
            )
          }
          // The metric rows use weight(1f), so each pair of tiles splits the width equally.
          Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            RunMetric(
              t("Pace (min/km)"),
              RunLoad.paceText(run.speed?.takeIf { it > 0 }?.let { 3600.0 / it }),
              Modifier.weight(1f),
            )
            RunMetric(t("Speed (km/h)"), number(run.speed), Modifier.weight(1f))
          }
          Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            RunMetric(t("Incline (%)"), number(run.incline), Modifier.weight(1f))
            RunMetric(t("Heart rate (bpm)"), run.heartRate?.toString() ?: "—", Modifier.weight(1f))
          }
          RunMetric(
            t(if (run.estimatedRemaining) "Estimated time left in step" else "Time left in step"),
            formatTime(run.remaining),
          )
        }
      }
    }
    // The notice sits outside the scroll area, so it stays visible however long the content is.
    run.notice?.let { Text(t(it), color = MaterialTheme.colorScheme.error) }
    if (run.stopping) {
      Text(
        t(
          if (run.stopFailed) {
            "Stop was not confirmed. Use the treadmill controls to stop the belt."
          } else {
            "Stopping. Use the treadmill controls to stop the belt."
          },
        ),
        modifier = Modifier.testTag("run-stopping"),
        color = MaterialTheme.colorScheme.error,
      )
    }
    // While the run is active: paused and not stopping shows Resume; not paused shows Pause;
    // paused while stopping shows neither. Stop and save is always offered.
    if (run.active) {
      if (state == RunState.PAUSED && !run.stopping) {
        Button(
          onClick = run::resume,
          Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("run-resume"),
          enabled = run.canResume,
        ) { Text(t("Resume")) }
        // A fallback for when a controlled resume is blocked: the run continues without engine
        // control of the belt.
        if (run.canResumeManually) {
          Text(t("Controlled mode requires a current incline reading near the target and within your profile limit."))
          OutlinedButton(onClick = run::resumeManually, Modifier.fillMaxWidth()) { Text(t("Resume in manual mode")) }
        }
      } else if (state != RunState.PAUSED) {
        OutlinedButton(
          onClick = run::pause,
          Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("run-pause"),
        ) { Text(t("Pause")) }
      }
      Button(
        onClick = run::finish,
        Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("run-stop"),
        colors = ButtonDefaults.buttonColors(
          containerColor = MaterialTheme.colorScheme.error,
          contentColor = MaterialTheme.colorScheme.onError,
        ),
      ) { Text(t("Stop and save")) }
    } else {
      // Close is disabled while a stop is still being confirmed.
      OutlinedButton(
        onClick = run::clear,
        Modifier.fillMaxWidth().heightIn(min = 52.dp),
        enabled = !run.stopping,
      ) { Text(t("Close")) }
    }
  }
}

/**
 * Shows a label above its value in large type. The modifier lets callers share a row's width
 * through weight.
 */
@Composable
private fun RunMetric(label: String, value: String, modifier: Modifier = Modifier) {
  Column(modifier) {
    Text(label)
    Text(value, style = MaterialTheme.typography.headlineLarge)
  }
}

/**
 * Formats with one decimal in the app's locale, e.g. 10.0 becomes "10.0", or "10,0" in a
 * comma-decimal locale. Null becomes an em dash.
 */
private fun number(value: Double?) = value?.let { "%.1f".format(Tr.locale, it) } ?: "—"
