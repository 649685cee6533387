/*
 * Builds the Devices tab: one card per Role, each read fresh from vm.ble on every recomposition,
 * showing the link's name, status, live readings and buttons to scan, stop or disconnect. A scan
 * request first checks permissions. If they are missing, the role is stored in pending and the
 * system permission dialog is launched. Its callback then reconnects saved devices and resumes the
 * scan for that role, or reports a refusal through vm.message. Besides pending, the screen keeps
 * no state of its own, and two buttons start simulated devices instead of real ones.
 */
package com.torneren.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.torneren.app.AppViewModel
import com.torneren.app.Tr
import com.torneren.app.ble.Role
import com.torneren.app.ble.Treadmill
import com.torneren.app.t
import com.torneren.app.tabScreenPadding
import com.torneren.app.ble.shownName

@Composable
fun DevicesScreen(vm: AppViewModel) {
    val ble = vm.ble
    // Role whose scan waits for the permission result
    var pending by remember { mutableStateOf<Role?>(null) }

    // ble.startScan reports failure by returning false, which is shown to the user as a request to
    // turn on Bluetooth rather than as a silent no-op.
    fun scan(role: Role) {
        if (!ble.startScan(role)) vm.message = t("Turn on Bluetooth on your phone")
    }

    // The grant check uses all, so a single refused permission counts as a refusal, while an empty
    // result map counts as granted.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (grants.values.all { it }) {
            // Saved devices are reconnected before the pending scan resumes, so granting
            // permission restores earlier links even if no scan was waiting.
            ble.reconnectSaved()
            pending?.let { scan(it) }
        } else {
            vm.message = t("Bluetooth permission is needed to find devices")
        }
        // Cleared on both branches, so a later permission result cannot start a scan for a role
        // the user asked about earlier.
        pending = null
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(tabScreenPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(t("Devices"), style = MaterialTheme.typography.headlineMedium)
        Text(
            t("The trainer also reports power and cadence. Connect a separate power meter only if you want it to be the power source instead."),
            style = MaterialTheme.typography.bodySmall
        )

        // Cards follow the declaration order of Role.entries. ble.found is a single shared list,
        // so it appears only under the card whose role equals ble.scanRole.
        for (role in Role.entries) {
            val link = ble.links[role]
            val scanning = ble.scanRole == role
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(t(role.label), style = MaterialTheme.typography.titleMedium)
                    if (role == Role.TREADMILL) {
                        Text(
                            t("Domyos: enable FTMS once in Domyos E-Connected, then restart the treadmill."),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    if (link == null) {
                        Text(t("Not connected"))
                    } else {
                        Text(link.shownName, style = MaterialTheme.typography.titleSmall)
                        Text(t(link.status), style = MaterialTheme.typography.bodySmall)
                        if (link.connected) {
                            // Only a Treadmill link supplies speed, distance and incline, so other
                            // links fall back to null and listOfNotNull drops those entries.
                            // Example: speed 8.26, distanceMeters 400 and heartRate 120, with
                            // everything else null, gives "8.3 km/h   •   400 m   •   120 bpm".
                            // The decimal separator follows Tr.locale.
                            val running = (link as? Treadmill)?.data
                            val parts = listOfNotNull(
                                running?.speed?.let { "%.1f km/h".format(Tr.locale, it) },
                                running?.distanceMeters?.let { "$it m" },
                                running?.incline?.let { "%.1f%%".format(Tr.locale, it) },
                                link.power?.let { "$it W" },
                                link.cadence?.let { "$it rpm" },
                                link.heartRate?.let { "$it bpm" },
                            )
                            // A connected link with no readings yet shows no line at all instead
                            // of an empty one.
                            if (parts.isNotEmpty()) Text(parts.joinToString("   •   "))
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // While this role is scanning, Stop replaces the scan button, so a second
                        // scan cannot be started from the same card.
                        if (scanning) {
                            OutlinedButton(onClick = { ble.stopScan() }) { Text(t("Stop")) }
                        } else {
                            Button(onClick = {
                                if (ble.hasPermissions()) {
                                    scan(role)
                                } else {
                                    // The role must be stored before launching, because the
                                    // launcher callback only sees the grant map and reads the role
                                    // from pending.
                                    pending = role
                                    launcher.launch(ble.permissions)
                                }
                            }) { Text(if (link == null) t("Find devices") else t("Scan again")) }
                        }
                        // Disconnect is offered whenever a link exists, even one that is not yet
                        // connected, as long as a status is being shown.
                        if (link != null) {
                            OutlinedButton(onClick = { ble.disconnect(role) }) { Text(t("Disconnect")) }
                        }
                    }
                    if (role == Role.TREADMILL) {
                        OutlinedButton(
                            onClick = ble::simulateTreadmill,
                            modifier = Modifier.testTag("simulate-treadmill")
                        ) { Text(t("Run with a simulated treadmill")) }
                    }
                    if (scanning) {
                        HorizontalDivider()
                        // With no results yet, the hint differs by role, since the non-treadmill
                        // prompt asks the user to turn the pedals.
                        if (ble.found.isEmpty()) {
                            Text(
                                t(if (role == Role.TREADMILL) "Searching for a treadmill…" else "Searching… Turn the pedals to wake the device."),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // Tapping a row connects that device under this card's role. The RSSI is
                        // printed as received, in dBm.
                        ble.found.forEach { device ->
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable { ble.connect(role, device) }
                                    .padding(vertical = 10.dp),
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Text(device.name)
                                Text("${device.rssi} dBm", style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        }

        // This simulation sits outside the per-role cards, and its caption below says it follows
        // the workout's power with noise.
        OutlinedButton(onClick = { ble.simulate() }) { Text(t("Run with a simulated trainer")) }
        Text(
            t("Try the app without a trainer: it follows the workout's power with a little noise."),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
