package com.torneren.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torneren.app.AppViewModel
import com.torneren.app.Tr
import com.torneren.app.data.RideRecord
import com.torneren.app.t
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
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { historyHeader() }
        if (rides.isEmpty()) {
            item { emptyHistory() }
        }
        // Items are keyed by ride id so expansion and scroll position follow the ride when the
        // list changes. Ids must be unique, since duplicate keys make LazyColumn throw.
        items(rides, key = { it.id }) { ride ->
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
