package com.torneren.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torneren.app.AppViewModel
import com.torneren.app.Tr
import com.torneren.app.t
import com.torneren.app.data.RideRecord
import com.torneren.app.workout.Summary
import java.time.Instant

// Card content for one ride in the history list.
internal class RideCardContent(
    private val run: Boolean,
    private val ride: RideRecord,
    private val stats: String,
    private val vm: AppViewModel,
    private val expanded: Boolean,
    private val summary: Summary,
    private val toDelete: MutableState<RideRecord?>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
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
                    // Keyed on ride, so the lambda is rebuilt only when the ride changes. It only
                    // records the ride in toDelete.
                    val deleteMsg = remember(ride) { { toDelete.value = ride } }
                    OutlinedButton(onClick = deleteMsg) { Text(t("Delete")) }
                }
            }
        }
    }
}
