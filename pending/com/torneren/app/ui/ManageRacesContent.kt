package com.torneren.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torneren.app.AppViewModel
import com.torneren.app.plan.Race
import com.torneren.app.plan.raceDetails
import com.torneren.app.t
import java.text.DateFormat
import java.util.Date

/**
 * Both buttons record the list version seen at click time in base, so the later save or delete can
 * detect that the list changed meanwhile.
 */
@Composable
private fun ManageRacesContent(
    model: AppViewModel,
    version: Long,
    base: MutableState<Long>,
    selected: MutableState<Race?>,
    editingId: MutableState<String?>,
    conflictText: MutableState<String>,
    editing: MutableState<Boolean>,
    deleting: MutableState<Race?>,
) {
    // Capped at 420dp tall; longer lists scroll inside.
    Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (model.races.isEmpty()) Text(t("No races saved."))
        for (race in model.races) {
            Text(race.name, style = MaterialTheme.typography.titleSmall)
            Text(raceDetails(race))
            // Epoch milliseconds, shown in the default locale and time zone; no line when null.
            race.coachChangedAt?.let {
                Text(
                    t("Changed by AI · {0}", DateFormat.getDateTimeInstance().format(Date(it))),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(verticalAlignment = Alignment.Top) {
                // Clears any message left from an earlier conflicted save.
                TextButton(
                    onClick = { base.value = version; selected.value = race; editingId.value = race.id; conflictText.value = ""; editing.value = true },
                ) { Text(t("Edit")) }
                TextButton(onClick = { base.value = version; deleting.value = race }) {
                    Text(t("Delete"), color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}
