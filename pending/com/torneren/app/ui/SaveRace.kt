package com.torneren.app.ui

import androidx.compose.runtime.MutableState
import com.torneren.app.AppViewModel
import com.torneren.app.plan.Race
import com.torneren.app.plan.raceDetails
import com.torneren.app.t
import org.json.JSONObject

private suspend fun runSaveRace(
    model: AppViewModel,
    id: String?,
    race: Race,
    base: MutableState<Long>,
    conflictText: MutableState<String>,
    editingId: MutableState<String?>,
    editing: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    // On conflict, base moves to the newer version and editingId to the current id, or null if
    // deleted, so saving again edits that copy or adds anew.
    val ok = model.saveRace(JSONObject().put("action", if (id == null) "add" else "edit").put("id", id ?: JSONObject.NULL).put("race", race.json()), base.value) { conflict ->
        base.value = conflict.version
        conflictText.value = conflict.current?.let { t("Current saved race: {0}", it.name + " · " + raceDetails(it)) }
            ?: if (id == null) t("The race list changed. Save again to add this race.")
            else t("This race was deleted. Save again to add it as a new race.")
        editingId.value = conflict.current?.id
    }
    // After a conflict the form stays open to show the message.
    if (ok) editing.value = false
    busy.value = false
}
