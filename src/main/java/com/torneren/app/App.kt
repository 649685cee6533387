package com.torneren.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torneren.app.ui.CoachScreen
import com.torneren.app.ui.DevicesScreen
import com.torneren.app.ui.HistoryScreen
import com.torneren.app.ui.HomeScreen
import com.torneren.app.ui.PlanScreen
import com.torneren.app.ui.ProfileScreen
import com.torneren.app.ui.RideScreen
import com.torneren.app.ui.RunScreen
import com.torneren.app.ui.SignOutWarning
import com.torneren.app.ui.WelcomeScreen
import com.torneren.app.ui.WorkoutsScreen
import com.torneren.app.workout.RunState
import kotlinx.coroutines.delay

/** The bottom tabs: icon and English label (shown through t()). */
val tabs = listOf(
    "🏠" to "Home", "🚴" to "Ride", "📋" to "Workouts", "📅" to "Plan",
    "📈" to "History", "📡" to "Devices", "👤" to "Profile",
)

private const val RIDE_TAB = 1
private const val WORKOUTS_TAB = 2
private const val PROFILE_TAB = 6

/** A tab screen's padding, with room at its end for the Coach button that lies over the screen. */
internal val tabScreenPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 88.dp)

/**
 * The app's root: the Welcome screen until an account is signed in, then the tab screens, the run
 * screen while a run is selected and the coach, with the shown message and the app's dialogs.
 */
@Composable
fun App(vm: AppViewModel) {
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()) {
        Surface(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxSize().safeDrawingPadding()) {
                if (vm.needsSignIn) {
                    WelcomeScreen(vm)
                    Message(vm)
                } else {
                    Tabs(vm)
                }
            }
            SignOutWarning(vm)
            if (vm.crashPending) {
                AlertDialog(
                    onDismissRequest = {},
                    title = { Text(t("TorneRen closed unexpectedly last time")) },
                    text = { Text(t("Send a report to the developer? It contains the error, the app's recent log (devices, rides, sync events), the app version and your phone model and Android version. It does not contain passwords or your e-mail address. You can switch on automatic sending in Profile.")) },
                    confirmButton = { TextButton(onClick = { vm.answerCrashReport(true) }) { Text(t("Send")) } },
                    dismissButton = { TextButton(onClick = { vm.answerCrashReport(false) }) { Text(t("Don't send")) } },
                )
            }
        }
    }
}

/** The shown message; in the tabs it takes its own room above the tab bar, so that it covers no control. */
@Composable
private fun BoxScope.Message(vm: AppViewModel) {
    vm.message?.let { shown ->
        // A message stays for a few seconds unless a newer one replaces it.
        LaunchedEffect(shown) {
            delay(4_000)
            if (vm.message == shown) vm.message = null
        }
        Snackbar(
            modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
            action = { TextButton(onClick = { vm.message = null }) { Text(t("Close")) } },
        ) { Text(shown) }
    }
}

@Composable
private fun Tabs(vm: AppViewModel) {
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var coach by rememberSaveable { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f)) {
            when {
                vm.runEngine.workout != null -> RunScreen(vm)
                coach -> CoachScreen(vm) { coach = false; tab = PROFILE_TAB }
                else -> {
                    when (tab) {
                        0 -> HomeScreen(vm) { tab = RIDE_TAB }
                        RIDE_TAB -> RideScreen(vm) { tab = WORKOUTS_TAB }
                        WORKOUTS_TAB -> WorkoutsScreen(vm) { tab = RIDE_TAB }
                        3 -> PlanScreen(vm) { tab = RIDE_TAB }
                        4 -> HistoryScreen(vm)
                        5 -> DevicesScreen(vm)
                        else -> ProfileScreen(vm)
                    }
                    ExtendedFloatingActionButton(
                        onClick = { coach = true },
                        icon = { Icon(Icons.AutoMirrored.Filled.Chat, null) },
                        text = { Text(t("Coach")) },
                        modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                    )
                }
            }
        }
        Box(Modifier.fillMaxWidth()) { Message(vm) }
        BoxWithConstraints {
            // A run selected but not started is left as its Close leaves it; a run going stays.
            TabBarRowContent(tab, MaterialTheme.colorScheme) {
                if (vm.runEngine.state == RunState.READY) vm.runEngine.clear()
                tab = it; coach = false
            }
        }
    }
}
