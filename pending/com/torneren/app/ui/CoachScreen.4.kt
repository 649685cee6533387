package com.torneren.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torneren.app.AppViewModel
import com.torneren.app.coach.noteSections
import com.torneren.app.coach.profileFields
import com.torneren.app.t
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@Composable
/**
 * Lists the AI's recorded changes, each with undo where allowed, plus a button
 * that reverts everything to the state before them.
 */
fun ChangesCard(vm: AppViewModel) {
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    var changes by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var before by remember { mutableStateOf<Long?>(null) }
    var status by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    suspend fun load() {
        busy = true
        status = null
        try {
            val r =
                withContext(Dispatchers.IO) {
                    CoachOps.changes(vm.app, vm.aiServer, vm.cloud, vm.identity())
                }
            // A null response or a missing array gives an empty list rather than keeping the old
            // one.
            changes = r?.optJSONArray("changes")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
                ?: emptyList()
            // isNull is true for a missing key as well as a JSON null, and a null response makes
            // the comparison false, so before stays null in all three cases.
            before = if (r?.isNull("before") == false) r.getLong("before") else null
        } catch (e: Exception) {
            // On failure the previous changes and before are kept, so the list stays as last
            // loaded.
            status = friendlyError(e)
        }
        busy = false
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Loading only happens when opening and no request is running; closing keeps the
            // loaded list.
            TextButton(onClick = {
                open = !open
                if (open && !busy) scope.launch { load() }
            }) { Text(t("AI changes"), fontWeight = FontWeight.SemiBold) }
            if (open) {
                status?.let { Text(t(it)) }
                for (c in changes) {
                    val stamp =
                        java.text.DateFormat.getDateTimeInstance(
                            java.text.DateFormat.SHORT,
                            java.text.DateFormat.SHORT,
                        ).format(java.util.Date(c.getLong("created") * 1000))
                    // Any source other than "connector", including a missing one, is shown as the
                    // coach.
                    val origin = if (c.optString("source") == "connector") "AI connector" else "AI coach"
                    val kind = c.optString("kind")
                    val keys = c.optJSONArray("detail") ?: JSONArray()
                    val sections = if (kind == "notes") noteSections else profileFields
                    // An unknown kind still gets a generic label.
                    val parts = listOf(coachChangeLabels[kind] ?: "AI change")
                        .plus((0 until keys.length()).mapNotNull { sections[keys.getString(it)] })
                    Text(parts.joinToString(" · ") { t(it) })
                    Text("$stamp · ${t(origin)}", style = MaterialTheme.typography.bodySmall)
                    if (c.optBoolean("canUndo")) {
                        TextButton(onClick = {
                            scope.launch {
                                busy = true
                                status = null
                                try {
                                    withContext(Dispatchers.IO) {
                                        CoachOps.undoChange(c.getLong("id"), vm.app, vm.aiServer, vm.cloud, vm.identity())
                                    }
                                    // On success load() clears busy itself; only the failure
                                    // branch has to reset it here.
                                    load()
                                } catch (e: Exception) {
                                    status = friendlyError(e)
                                    busy = false
                                }
                            }
                        }, enabled = !busy) { Text(t("Undo this change")) }
                    } else if (!c.isNull("undone")) {
                        Text(t("Undone"), style = MaterialTheme.typography.bodySmall)
                    }
                }
                // The revert button appears only when the server reported a before point.
                before?.let { b ->
                    TextButton(onClick = {
                        scope.launch {
                            busy = true
                            status = null
                            try {
                                withContext(Dispatchers.IO) {
                                    CoachOps.restore(b, vm.app, vm.aiServer, vm.cloud, vm.identity())
                                }
                                load()
                            } catch (e: Exception) {
                                status = friendlyError(e)
                                busy = false
                            }
                        }
                    }, enabled = !busy) { Text(t("Revert everything to before this")) }
                }
            }
        }
    }
}
