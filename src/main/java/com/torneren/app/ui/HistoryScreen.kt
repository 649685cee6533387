package com.torneren.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torneren.app.AppViewModel
import com.torneren.app.Tr
import com.torneren.app.data.Feel
import com.torneren.app.data.RideRecord
import com.torneren.app.t
import com.torneren.app.tabScreenPadding
import com.torneren.app.workout.Summary
import com.torneren.app.workout.Zones
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * The zone is read once when this value is first initialised, so a later change of the phone's
 * zone is not picked up.
 */
private val phoneDateFormat: DateTimeFormatter =
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withZone(ZoneId.systemDefault())

// With the Polish UI the app's own locale is used, otherwise the phone's
private val dateFormat: DateTimeFormatter
    get() = if (Tr.polish) phoneDateFormat.withLocale(Tr.locale) else phoneDateFormat

@Composable
fun HistoryScreen(vm: AppViewModel) {
    val rides = vm.history.rides
    // Only one ride can be expanded at a time. Tapping the open ride collapses it.
    var expandedId by remember { mutableStateOf<String?>(null) }
    // A non-null value shows the delete dialog. Confirm, cancel and dismiss all reset it to null.
    var toDelete by remember { mutableStateOf<RideRecord?>(null) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = tabScreenPadding,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { historyHeader() }
        if (rides.isEmpty()) {
            item { emptyHistory() }
        }
        // Items are keyed by sport and ride id so expansion and scroll position follow the ride
        // when the list changes. Keys must be unique, since duplicate keys make LazyColumn throw,
        // and a ride and a run can share an id.
        items(rides, key = { "${it.sport}:${it.id}" }) { ride ->
            val expanded = expandedId == ride.id
            RideItem(ride, vm, expandedId, { toDelete = ride }) { expandedId = if (expanded) null else ride.id }
        }
    }
    // The Strava note is added only for uploaded rides.
    toDelete?.let { ride ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            title = { deleteDialogTitle() },
            text = { Text(t("“{0}” will be removed from your account and all your devices. This cannot be undone.", Tr.rideTitle(ride.title)) + (if (ride.uploaded) " " + t("The copy on Strava stays.") else "")) },
            confirmButton = { TextButton(onClick = { vm.deleteRide(ride); toDelete = null }) { deleteConfirmText() } },
            dismissButton = { TextButton(onClick = { toDelete = null }) { cancelText() } },
        )
    }
}

@Composable
private fun historyHeader() = Text(t("History"), style = MaterialTheme.typography.headlineSmall)

@Composable
private fun emptyHistory() = Text(t("No rides yet. Finished rides will appear here."))

@Composable
private fun deleteDialogTitle() = Text(t("Delete this ride?"))

@Composable
private fun deleteConfirmText() = Text(t("Delete"))

@Composable
private fun cancelText() = Text(t("Cancel"))

/**
 * One ride or run of the list. Tapping the card expands or collapses it; the stats line gives the
 * time, and the distance of a run or the average power of a ride that has power.
 */
@Composable
private fun RideItem(ride: RideRecord, vm: AppViewModel, expandedId: String?, onDelete: () -> Unit, onToggle: () -> Unit) {
    val run = ride.sport == "run"
    val summary = ride.summary
    val stats = listOfNotNull(
        formatTime(summary.seconds),
        if (run) "%.2f km".format(Tr.locale, summary.distanceKm)
        else summary.avgPower.takeIf { it > 0 }?.let { t("{0} W avg", it) },
    ).joinToString("  •  ")
    Card(onClick = onToggle, modifier = Modifier.fillMaxWidth()) {
        RideCardContent(run, ride, stats, vm, expandedId == ride.id, summary, onDelete)
    }
}

// Card content for one ride in the history list.
@Composable
private fun ColumnScope.RideCardContent(
    run: Boolean,
    ride: RideRecord,
    stats: String,
    vm: AppViewModel,
    expanded: Boolean,
    summary: Summary,
    onDelete: () -> Unit,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // Runs titled exactly "Run" get the translated word and other run titles stay as
        // stored. Ride titles always go through Tr.rideTitle.
        Text(
            if (run) "🏃 " + (if (ride.title == "Run") t("Run") else ride.title) else Tr.rideTitle(ride.title),
            style = MaterialTheme.typography.titleMedium)
        // The "From" suffix appears only for rides whose source is set and is not
        // "torneren".
        Text(
            dateFormat.format(Instant.ofEpochSecond(ride.startEpoch)) +
                (if (ride.source != null && ride.source != "torneren") "  •  " +
                        t("From {0}", ride.sourceName) else ""),
            style = MaterialTheme.typography.bodySmall)
        Text(stats + if (ride.uploaded) "  •  " + t("on Strava ✓") else "")
        // The line shows only when a feel with an RPE exists for this ride id.
        vm.feels.of(ride.id)?.rpe?.let { felt ->
            Text(t("How it felt: {0}", describeFeel(felt)), style = MaterialTheme.typography.bodySmall)
        }
        if (expanded) {
            HorizontalDivider()
            if (run) {
                // Two decimals in Tr.locale, so 5.0 km shows as "5.00 km", or "5,00 km" where
                // comma is the decimal mark.
                Text(t("Distance") + "  " + "%.2f km".format(Tr.locale, summary.distanceKm))
                summary.avgHr?.let { Text(t("Heart rate") + "  " + it + " bpm") }
            } else SummaryDetails(summary)
            FeelEditor(vm, ride.id, false)
            ride.stravaActivityId?.let { ViewOnStravaLink(it) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Simulated rides never show the upload button. Runs also need their TCX file
                // on disk.
                if (!ride.simulated && (!run || vm.history.tcxFile(ride.id).exists())) {
                    StravaUploadButton(vm, ride.id)
                }
                // It only records the ride in toDelete.
                OutlinedButton(onClick = onDelete) { Text(t("Delete")) }
            }
        }
    }
}

/** An RPE with its label, e.g. "7 – Very hard". */
private fun describeFeel(rpe: Int): String = "$rpe – " + t(Feel.labels[rpe - 1])

/**
 * A ride's numbers: power, heart rate, cadence, work and TSS, then the time spent in each power
 * and heart-rate zone, then the interval breakdown. Missing values leave out their line.
 */
@Composable
private fun SummaryDetails(summary: Summary) {
    Text(t("Average power") + "  " + summary.avgPower + " W")
    Text(t("Normalized power (NP)") + "  " + summary.normalizedPower + " W")
    Text(t("Max power") + "  " + summary.maxPower + " W")
    summary.avgHr?.let { Text(t("Average heart rate") + "  " + it + " bpm") }
    summary.maxHr?.let { Text(t("Max heart rate") + "  " + it + " bpm") }
    summary.avgCadence?.let { Text(t("Average cadence") + "  " + it + " rpm") }
    Text(t("Work") + "  " + summary.kj + " kJ  •  " + summary.tss + " TSS")
    ZoneTimes(summary)
    IntervalDetails(summary.intervals)
}

/** The time spent in each power and heart-rate zone, in History and in the Ride tab's summary. */
@Composable
internal fun ZoneTimes(summary: Summary) {
    // Zone lists hold seconds per zone, in the order of the zone names; empty zones are left out.
    for ((title, names, zones) in listOf(
        Triple("Time in power zones", Zones.powerNames, summary.powerZones),
        Triple("Time in heart-rate zones", Zones.hrNames, summary.hrZones),
    )) {
        if (zones == null) continue
        Text(t(title), style = MaterialTheme.typography.titleSmall)
        zones.forEachIndexed { i, seconds ->
            if (seconds > 0) Text("Z${i + 1}  ${t(names.getOrElse(i) { "" })}  ${formatTime(seconds)}")
        }
    }
}

/**
 * How hard a ride felt: an RPE from 1 to 10 (tapping the chosen one again clears it) and a note,
 * saved through the view model. [afterRide] adds the hint that this can be filled in later.
 */
@Composable
internal fun FeelEditor(vm: AppViewModel, rideId: String, afterRide: Boolean) {
    val saved = vm.feels.of(rideId)
    // Re-created when the stored entry changes, so a save from elsewhere replaces the form.
    var rpe by remember(saved) { mutableStateOf(saved?.rpe) }
    var note by remember(saved) { mutableStateOf(saved?.note.orEmpty()) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(t("How hard was it?"), style = MaterialTheme.typography.titleSmall)
        Text(t("1 very easy … 10 maximum"), style = MaterialTheme.typography.bodySmall)
        for (row in listOf(1..5, 6..10)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (i in row) FilterChip(selected = rpe == i, onClick = { rpe = if (rpe == i) null else i }, label = { Text("$i") })
            }
        }
        rpe?.let { Text(describeFeel(it), style = MaterialTheme.typography.bodySmall) }
        OutlinedTextField(
            value = note,
            onValueChange = { note = it.take(Feel.MAX_NOTE) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(t("Note (optional), e.g. knee hurt")) },
        )
        if (afterRide) Text(t("You can skip this and add it later in History."), style = MaterialTheme.typography.bodySmall)
        OutlinedButton(onClick = { vm.saveFeel(rideId, rpe, note) }) { Text(t("Save")) }
    }
}

/**
 * Uploads the ride or run with [rideId] to Strava. Shows instead that it is there, that Strava is
 * not connected, that it was recorded on another device (no file here), or that it is uploading.
 * Only one upload runs at a time, so the button waits while another one runs.
 */
@Composable
fun StravaUploadButton(vm: AppViewModel, rideId: String) {
    val ride = vm.history.rides.firstOrNull { it.id == rideId } ?: return
    when {
        ride.uploaded -> Text(t("Uploaded to Strava ✓"))
        !vm.stravaConnected -> Text(t("Strava is not connected – set it up in the Profile tab."), style = MaterialTheme.typography.bodySmall)
        ride.remote -> Text(t("Recorded on another device"), style = MaterialTheme.typography.bodySmall)
        vm.uploadingId == rideId -> Text(t("Uploading…"))
        else -> OutlinedButton(onClick = { vm.uploadToStrava(ride) }, enabled = vm.uploadingId == null) {
            Text(t("Upload to Strava"))
        }
    }
}

internal class HistoryItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Applies contentType to items[index]. An out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? {
        return index.let { contentType(items[it]) }
    }
}

internal class HistoryItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Applies key to items[index]. An out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? {
        return index.let { key(items[it]) }
    }
}

/**
 * Key selector that returns null for every item, whatever is passed.
 */
internal object HistoryItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
