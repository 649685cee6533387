/*
 * Builds the Profile tab as a lazy list of settings cards. Each card reads its values from the
 * shared AppViewModel and writes changes back through the view model's methods, reporting results
 * by setting vm.message. Form cards keep raw text in local state keyed on the saved values, check
 * it on Save, and only then pass a copied profile to the view model. Permission dialogs go through
 * activity-result launchers, and system screens through startActivity, where a failure is turned
 * into a message. Four cards are shown only while an account e-mail is set.
 */
package com.torneren.app.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torneren.app.AppViewModel
import com.torneren.app.Tr
import com.torneren.app.t
import com.torneren.app.tabScreenPadding
import com.torneren.app.data.RunLoad
import com.torneren.app.data.RunProfile
import com.torneren.app.health.HealthConnect
import com.torneren.app.workout.Zones
import java.time.LocalDate
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The Profile tab: the account, the rider and running profiles, zones, Strava, Health Connect,
 * reminders, ride settings, language, diagnostics, the coach's memory and the AI connector.
 */
@Composable
fun ProfileScreen(vm: AppViewModel) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = tabScreenPadding,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { AccountCard(vm) }
        item { RiderCard(vm) }
        item { RunningCard(vm) }
        item { ZonesCard(vm) }
        item { StravaCard(vm) }
        item { HealthCard(vm) }
        item { RemindersCard(vm) }
        item { RideSettingsCard(vm) }
        item { LanguageCard(vm) }
        item { DiagnosticsCard(vm) }
        // The coach's memory lives with the account.
        if (vm.accountEmail.isNotEmpty()) {
            // The four account cards share one list item, so they appear and disappear together
            // when the e-mail is set or cleared.
            item {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    NotesCard(vm)
                    ProfileEditor(vm)
                    Section(t("Races")) { ManageRaces(vm) }
                    ChangesCard(vm)
                }
            }
        }
        item { AiConnectorCard(vm) }
    }
}

/** A settings card: a title over its content. */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        // Every card uses the same padding and the same 8 dp gap between its children.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/**
 * Small secondary text, used for every explanation and status line in these cards.
 */
@Composable
private fun Note(text: String) = Text(text, style = MaterialTheme.typography.bodySmall)

/** A switch with its label, and the explanation below when there is one. */
@Composable
private fun SwitchRow(label: String, checked: Boolean, note: String, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
    // Callers pass an empty string for a switch that has no explanation, and then nothing is drawn
    // under it.
    if (note.isNotEmpty()) {
        Note(note)
    }
}

@Composable
private fun Field(label: String, value: String, tag: String = "", onChange: (String) -> Unit) {
    // The test tag falls back to the label when no tag is given, so the Name field is tagged with
    // its visible label text.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().testTag(tag.ifEmpty { label }),
        label = { Text(label) },
        singleLine = true,
    )
}

/** Name, FTP, weight and heart rates, and the latest weight from Health Connect. */
@Composable
private fun RiderCard(vm: AppViewModel) {
    // Every field below is keyed on this saved profile, so a successful save or a Health Connect
    // weight resets the text to the stored values.
    val p = vm.profile
    // The fields start from the saved profile and start over whenever it changes.
    var name by remember(p) { mutableStateOf(p.name) }
    // The fields hold raw text. Nothing is parsed until Save, so a half-typed number never reaches
    // the profile.
    var ftp by remember(p) { mutableStateOf(p.ftp.toString()) }
    var weight by remember(p) { mutableStateOf(p.weightKg.toString()) }
    var maxHr by remember(p) { mutableStateOf(p.maxHr.toString()) }
    var restingHr by remember(p) { mutableStateOf(p.restingHr.toString()) }
    Section(t("Rider")) {
        Field(t("Name"), name) { name = it }
        Field("FTP (W)", ftp, "profile-ftp") { ftp = it }
        Field(t("Weight (kg)"), weight, "profile-weight") { weight = it }
        Field(t("Max HR"), maxHr, "profile-max-hr") { maxHr = it }
        Field(t("Resting HR"), restingHr, "profile-resting-hr") { restingHr = it }
        // Uses the saved profile, not the typed fields. The weight check also keeps the division
        // from dividing by zero. For example, FTP 250 at 70 kg shows 3.57 W/kg.
        if (p.weightKg > 0) {
            Note(t("Power to weight {0} W/kg", "%.2f".format(Tr.locale, p.ftp / p.weightKg)))
        }
        // healthWeight is a pair of kilograms and date, and the whole row is hidden while it is
        // null.
        vm.healthWeight?.let { (kg, date) ->
            Note(t("Weight in Health Connect: {0} kg ({1}).", "%.1f".format(Tr.locale, kg), date.dashboardDate("d MMM")))
            TextButton(onClick = vm::useHealthWeight) { Text(t("Use in profile")) }
        }
        // FTP must be a whole number from 50 to 600, and weight from 30 to 200 kg. A comma counts
        // as a decimal point, so 72,5 saves as 72.5. If either check fails, nothing is saved and
        // only the message changes.
        Button(
            onClick = {
                val newFtp = ftp.trim().toIntOrNull()
                val newWeight = weight.trim().replace(',', '.').toDoubleOrNull()
                if (newFtp == null || newFtp !in 50..600 || newWeight == null || newWeight !in 30.0..200.0) {
                    vm.message = t("Check FTP (50–600 W) and weight (30–200 kg)")
                } else {
                    // The name is trimmed. A max or resting heart rate that does not parse keeps
                    // the saved value instead of blocking the save.
                    vm.saveProfile(
                        p.copy(
                            name = name.trim(),
                            ftp = newFtp,
                            weightKg = newWeight,
                            maxHr = maxHr.trim().toIntOrNull() ?: p.maxHr,
                            restingHr = restingHr.trim().toIntOrNull() ?: p.restingHr,
                        ),
                    )
                    vm.message = t("Profile saved")
                }
            },
            modifier = Modifier.testTag("profile-save"),
        ) { Text(t("Save")) }
    }
}

/** Threshold pace and heart rate for running, and the treadmill's limits. */
@Composable
private fun RunningCard(vm: AppViewModel) {
    val run = vm.profile.runProfile
    // A missing threshold pace or heart rate starts as an empty field rather than a zero.
    var pace by remember(run) { mutableStateOf(run.thresholdPace?.let { RunLoad.paceText(it.toDouble()) } ?: "") }
    var lthr by remember(run) { mutableStateOf(run.lthr?.toString() ?: "") }
    // The speed limit is kept in tenths of km/h, so 100 shows as 10.0.
    var speed by remember(run) { mutableStateOf("%.1f".format(Locale.US, run.maxTreadmillSpeed / 10.0)) }
    var incline by remember(run) { mutableStateOf(run.maxTreadmillIncline.toString()) }
    Section(t("Running")) {
        Field(t("Threshold pace (min/km)"), pace, "profile-pace") { pace = it }
        Field(t("Threshold heart rate (bpm)"), lthr, "profile-lthr") { lthr = it }
        Field(t("Max treadmill speed (km/h)"), speed, "profile-treadmill-speed") { speed = it }
        Field(t("Max treadmill incline (%)"), incline, "profile-treadmill-incline") { incline = it }
        // Speed is typed in km/h and stored in tenths, so 12.5 becomes 125 after rounding, and a
        // comma is accepted. A heart rate outside 40..240, or a speed or incline outside the
        // RunProfile ranges, becomes null. The pace and heart-rate check runs first, so only one
        // message shows at a time.
        Button(
            onClick = {
                // A blank pace or heart rate clears it.
                val newPace = if (pace.isBlank()) null else RunLoad.parsePace(pace)
                val newLthr = if (lthr.isBlank()) null else lthr.trim().toIntOrNull()?.takeIf { it in 40..240 }
                val newSpeed = speed.trim().replace(',', '.').toDoubleOrNull()?.let { (it * 10).roundToInt() }
                    ?.takeIf { it in RunProfile.TREADMILL_SPEED_RANGE }
                val newIncline = incline.trim().toIntOrNull()?.takeIf { it in RunProfile.TREADMILL_INCLINE_RANGE }
                when {
                    (pace.isNotBlank() && newPace == null) || (lthr.isNotBlank() && newLthr == null) ->
                        vm.message = t("Enter a pace from 2:00 to 20:00 and a heart rate from 40 to 240 bpm, or leave a field blank.")
                    // Speed and incline cannot be cleared: an empty or out-of-range field is
                    // refused.
                    newSpeed == null || newIncline == null ->
                        vm.message = t("Enter a treadmill speed limit from 0.5 to 25 km/h and an incline limit from 0 to 20%.")
                    else -> {
                        // The running profile is rebuilt from the four checked values in the order
                        // pace, heart rate, speed in tenths, incline.
                        vm.saveRunProfile(RunProfile(newPace, newLthr, newSpeed, newIncline))
                        vm.message = t("Profile saved")
                    }
                }
            },
            modifier = Modifier.testTag("profile-run-save"),
        ) { Text(t("Save")) }
    }
}

/** Power and heart-rate zones from the profile. */
@Composable
private fun ZonesCard(vm: AppViewModel) {
    // Both tables come from the saved profile, so values typed in the Rider card appear here only
    // after Save.
    val p = vm.profile
    Section(t("Training zones")) {
        Note(t("Power, from your FTP of {0} W", p.ftp))
        // Each entry is a zone and its range, shown as one Fact line.
        for ((zone, range) in Zones.powerTable(p.ftp)) {
            Fact(zone, range)
        }
        Note(t("Heart rate, from max {0} and resting {1} bpm", p.maxHr, p.restingHr))
        for ((zone, range) in Zones.hrTable(p.maxHr, p.restingHr)) {
            Fact(zone, range)
        }
        Note(t("After each ride the summary shows how long you spent in every zone."))
    }
}

/** Connecting Strava, reading rides from it and uploading to it. */
@Composable
private fun StravaCard(vm: AppViewModel) {
    val context = LocalContext.current
    Section("Strava") {
        // The connected branch offers reading, disconnecting and the upload switches. The other
        // branch only explains.
        if (vm.stravaConnected) {
            Text(t("Account connected ✓"))
            Note(t("Your Strava rides come to your account by themselves and show in every app."))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons are disabled while stravaBusy is set, so neither action can be
                // started again until the current one ends.
                OutlinedButton(onClick = vm::refreshStrava, enabled = !vm.stravaBusy) { Text(t("Read now")) }
                OutlinedButton(onClick = vm::disconnectStrava, enabled = !vm.stravaBusy) { Text(t("Disconnect")) }
            }
            // Progress, then the last error if there is one, and otherwise the last status.
            if (vm.stravaRefreshing) {
                Note(t("Reading your rides from Strava…"))
            }
            (vm.stravaRefreshError ?: vm.stravaRefreshStatus)?.let { Note(it) }
            SwitchRow(
                t("Upload rides automatically"), vm.autoUpload,
                t("Rides of at least 1 minute are sent when they finish. Others can be uploaded from History."),
                vm::updateAutoUpload,
            )
            SwitchRow(t("Upload runs automatically"), vm.autoUploadRuns, "", vm::updateRunAutoUpload)
        } else {
            Note(t("Connect your account to upload finished rides to Strava and to see your Strava rides in every app."))
        }
        // This warning can show in either branch, and the broken state also brings back the
        // connect button below.
        if (vm.stravaBroken) {
            Text(t("Strava did not accept the connection – connect Strava again in Profile"), color = MaterialTheme.colorScheme.error)
        }
        // The authorization is tied to the signed-in account, so connecting needs one.
        if ((!vm.stravaConnected || vm.stravaBroken) && vm.accountEmail.isNotEmpty()) {
            // Without configuration there is no authorization page to open, so only a note is
            // shown.
            if (vm.strava.isConfigured) {
                // The authorization URI opens in whatever app handles it. If none can,
                // startActivity throws, runCatching catches it and the user sees a message.
                ConnectWithStravaButton(onClick = {
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, vm.strava.authUri())) }
                        .onFailure { vm.message = t("Cannot open the Strava page") }
                })
            } else {
                Note(t("Strava sign-in is not set up in this build."))
            }
        }
    }
}

/** Reading from Health Connect, exporting rides to it, and its settings. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun HealthCard(vm: AppViewModel) {
    val context = LocalContext.current
    // The two launchers share one contract but finish in different view-model methods, so each
    // result goes back to the flow that asked for it.
    val read = rememberLauncherForActivityResult(vm.health.permissionContract()) { vm.completeHealthPermissions(it) }
    val write = rememberLauncherForActivityResult(vm.health.permissionContract()) { vm.completeHealthWritePermissions(it) }
    fun open(intent: Intent) {
        runCatching { context.startActivity(intent) }.onFailure { vm.message = t("Cannot open Health Connect") }
    }
    // prepareHealthPermissions runs before the system dialog opens. Both the Connect and the
    // Permissions buttons take this path.
    fun connect() {
        vm.prepareHealthPermissions()
        read.launch(HealthConnect.PERMISSIONS)
    }
    // Recomputed only when wellnessVersion changes. Only days with data count, and the last of
    // them is shown as the latest.
    val days = remember(vm.wellnessVersion) { vm.wellness.getDays().filter { it.hasData } }
    Section(t("Health data (Health Connect)")) {
        Note(t("Reads what Garmin Connect, Samsung Health, Fitbit, Oura, Polar and other apps write to Health Connect: rides and runs you record (they count in your form and plan), HRV, resting heart rate, sleep and weight. They reach your other devices and the coach through the account."))
        // Each status shows something different: a plain note, a button to the store, or the
        // connect and connected views.
        when (vm.healthStatus) {
            HealthConnect.Status.UNAVAILABLE -> Note(t("Health Connect is not available on this phone."))
            HealthConnect.Status.NEEDS_UPDATE -> {
                Note(t("Health Connect needs to be installed or updated from Google Play."))
                OutlinedButton(onClick = { open(vm.health.settingsIntent()) }) { Text(t("Open Google Play")) }
            }
            HealthConnect.Status.AVAILABLE -> if (!vm.healthConnected) {
                Button(onClick = ::connect, modifier = Modifier.testTag("health-connect")) { Text(t("Connect Health Connect")) }
            } else {
                // If the last day's date is not an ISO date that LocalDate.parse accepts, it is
                // shown as stored instead.
                Text(
                    when {
                        vm.healthReading -> t("Reading…")
                        days.isEmpty() -> t("Connected ✓ – no data yet. Check that your watch app writes to Health Connect.")
                        else -> t(
                            "Connected ✓ – recovery data for {0} days, the latest from {1}.",
                            days.size,
                            runCatching { LocalDate.parse(days.last().date).dashboardDate("d MMM") }.getOrDefault(days.last().date),
                        )
                    },
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The button is disabled while a read is running.
                    OutlinedButton(onClick = { vm.refreshHealth(true) }, enabled = !vm.healthReading) { Text(t("Read now")) }
                    OutlinedButton(onClick = ::connect) { Text(t("Permissions")) }
                    OutlinedButton(onClick = vm::disconnectHealth) { Text(t("Disconnect")) }
                }
                // The switch follows healthRideExportEnabled, not the tap. Turning it off disables
                // export at once. Turning it on launches the write-permission dialog only when
                // prepareHealthWritePermissions returns true.
                SwitchRow(t("Save my rides to Health Connect"), vm.healthRideExportEnabled, "") { on ->
                    if (!on) {
                        vm.disableHealthRideExport()
                    } else if (vm.prepareHealthWritePermissions()) {
                        write.launch(HealthConnect.WRITE_PERMISSIONS)
                    }
                }
                OutlinedButton(onClick = { open(vm.health.settingsIntent()) }) { Text(t("Open Health Connect")) }
            }
        }
    }
}

/** The daily and weekly reminders, with the notification permission they need. */
@Composable
private fun RemindersCard(vm: AppViewModel) {
    val context = LocalContext.current
    // Posting notifications needs a permission from Android 13 on.
    var allowed by remember {
        mutableStateOf(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED,
        )
    }
    // A grant sets allowed, which hides the warning. allowed is checked once when the card enters
    // composition, and afterwards it changes only through this callback.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed = it }
    fun askIfNeeded(on: Boolean) {
        // Asks only when a switch is turned on, the permission is missing and the phone runs
        // Android 13 or later. Turning a switch off never asks.
        if (on && !allowed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ask.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    Section(t("Notifications")) {
        if (!allowed) {
            Note(t("Notifications are switched off for TorneRen."))
            OutlinedButton(onClick = { askIfNeeded(true) }) { Text(t("Allow notifications")) }
        }
        SwitchRow(
            t("Today's session"), vm.dailyReminder,
            t("In the morning, the session of the day from your active plan (not on rest days)."),
        ) {
            // The setting is saved first, whether or not the permission is then granted.
            vm.updateReminders(daily = it)
            askIfNeeded(it)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(t("At"))
            // Adding 23 and taking the remainder steps back one hour with wrap-around, so 0
            // becomes 23. The plus button likewise takes 23 to 0.
            OutlinedButton(onClick = { vm.updateReminders(hour = (vm.reminderHour + 23) % 24) }) { Text("−") }
            // A whole hour with two digits, so 7 shows as 07:00.
            Text("%02d:00".format(Locale.US, vm.reminderHour))
            OutlinedButton(onClick = { vm.updateReminders(hour = (vm.reminderHour + 1) % 24) }) { Text("+") }
        }
        SwitchRow(
            t("Weekly summary"), vm.weeklySummary,
            t("On Sunday evening: rides, hours, TSS and how much of the plan you did, and what next week holds."),
        ) {
            vm.updateReminders(weekly = it)
            askIfNeeded(it)
        }
        TextButton(onClick = vm::previewReminders) { Text(t("Show them now")) }
    }
}

/** Auto start and pause, the interval sound and the experimental treadmill control. */
@Composable
private fun RideSettingsCard(vm: AppViewModel) {
    // Each switch reads a flag from the view model and writes the new value through the matching
    // update method.
    Section(t("Ride")) {
        SwitchRow(
            t("Auto start and pause"), vm.autoRide,
            t("The selected workout starts when you begin pedalling, pauses when you stop and resumes when you pedal again."),
            vm::updateAutoRide,
        )
        SwitchRow(
            t("Sound before an interval"), vm.intervalBeeps,
            t("Three short beeps in the last seconds before the power changes and a long one as the next interval starts. Uses the media volume."),
            vm::updateIntervalBeeps,
        )
        TextButton(onClick = vm::tryIntervalBeeps) { Text(t("Play the sound")) }
        SwitchRow(
            t("Controlled treadmill mode (experimental)"), vm.experimentalTreadmillControl, "",
            vm::updateExperimentalTreadmillControl,
        )
    }
}

/** Automatic, English or Polish; the activity is recreated so every text follows. */
@Composable
private fun LanguageCard(vm: AppViewModel) {
    // Null when the context is not an Activity. The choice is then still stored and set, but
    // nothing is recreated.
    val activity = LocalContext.current as? Activity
    Section(t("Language")) {
        // auto is the code for following the phone's language. The other two codes each pick a
        // fixed language.
        for ((code, label) in listOf("auto" to t("Automatic"), "en" to "English", "pl" to "Polski")) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The code is stored in prefs and passed to Tr.setLanguage before the activity is
                // recreated, so the recreated activity finds the new choice already in place.
                RadioButton(
                    selected = vm.prefs.language == code,
                    onClick = {
                        vm.prefs.language = code
                        Tr.setLanguage(code)
                        activity?.recreate()
                    },
                    modifier = Modifier.testTag("language-$code"),
                )
                Text(label)
            }
        }
        Note(t("Automatic follows the language of your phone."))
    }
}

/** Usage statistics, automatic crash reports and sending the log. */
@Composable
private fun DiagnosticsCard(vm: AppViewModel) {
    Section(t("Diagnostics")) {
        Note(t("TorneRen keeps a log of what it does (devices, rides, sync, errors) on this phone. When it crashes, it asks at the next start whether to send a report."))
        SwitchRow(
            t("Send usage statistics"), vm.sendUsageStatistics,
            t("TorneRen sends information about feature use, approximate ride length, and error codes. It never includes your e-mail address, health values, notes, coach conversations, or location. Error codes are sent even when usage statistics are off."),
            vm::updateSendUsageStatistics,
        )
        SwitchRow(
            t("Send crash reports automatically"), vm.autoSendReports,
            t("Reports contain the error, the recent log, the app version and your phone model and Android version – no passwords and not your e-mail address."),
            vm::updateAutoSendReports,
        )
        // sendLog hands back a number, which the message shows for quoting.
        OutlinedButton(onClick = {
            vm.sendLog { number ->
                vm.message = t("The log was sent. If you write to the developer about a problem, quote this number: {0}", number)
            }
        }) { Text(t("Send the log to the developer")) }
    }
}

/** The connector address for the rider's own AI app, and the apps connected through it. */
@Composable
private fun AiConnectorCard(vm: AppViewModel) {
    val clipboard = LocalClipboardManager.current
    Section(t("Your AI app (Claude, ChatGPT)")) {
        Note(t("Talk about your training in your own Claude or ChatGPT: add TorneRen there as a connector and it can read your rides, plan and recovery data and change your plan when you ask – on your own AI subscription."))
        if (vm.accountEmail.isEmpty()) {
            Note(t("Sign in to your TorneRen account first: the AI app sees the data of that account."))
        } else {
            // Connections load when this branch first appears and again whenever the account
            // e-mail changes.
            LaunchedEffect(vm.accountEmail) { vm.loadAiConnections() }
            Text(vm.connectorUrl, fontWeight = FontWeight.Bold)
            // Copies the same address that is shown above it.
            OutlinedButton(onClick = {
                clipboard.setText(AnnotatedString(vm.connectorUrl))
                vm.message = t("Connector address copied")
            }) { Text(t("Copy")) }
            Note(t("Claude: Settings → Connectors → Add custom connector. ChatGPT: Settings → Apps → Advanced settings → Developer mode, then Create app. Paste the address and sign in with the Google account of your TorneRen account. Custom connectors need a paid plan of the AI app."))
            val error = vm.aiError
            val connections = vm.aiConnections
            // An error takes priority over the list. Null connections means they are not loaded
            // yet, and an empty list means none are connected.
            when {
                error != null -> Text(error, color = MaterialTheme.colorScheme.error)
                connections == null -> Note(t("Loading…"))
                connections.isEmpty() -> Note(t("No AI app is connected."))
                else -> {
                    Text(t("Connected:"))
                    for (connection in connections) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(connection.name, Modifier.weight(1f))
                            // Each row disconnects only its own connection.
                            TextButton(onClick = { vm.disconnectAi(connection) }) { Text(t("Disconnect")) }
                        }
                    }
                }
            }
            TextButton(onClick = vm::loadAiConnections) { Text(t("Refresh")) }
        }
    }
}
