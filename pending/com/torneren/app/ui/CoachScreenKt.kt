package com.torneren.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.torneren.app.AppViewModel
import com.torneren.app.t
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// -------------------------------------------------------------------- profile editing

@Composable
fun ProfileEditor(vm: AppViewModel) {
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    var field by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var draft by remember { mutableStateOf("") }

    /**
     * Parses the draft for the selected profile field and sends it as a rider profile change.
     * With [clear] the field is sent as JSON null; [isBool] marks a field that takes 0 or 1.
     */
    fun save(isBool: Boolean, clear: Boolean) {
        // A decimal comma is accepted, so "72,5" parses as 72.5.
        val input = draft.trim().replace(',', '.')
        val value: Any? = when {
            // JSONObject.NULL is a real object, so a cleared field passes the null check below and
            // is sent as JSON null.
            clear -> JSONObject.NULL
            // Exactly seven 0/1 characters are accepted, so "1010100" becomes
            // [true,false,true,false,true,false,false]. Any other length or character gives null
            // and is rejected.
            field == "trainingDays" ->
                input.takeIf { it.length == 7 && it.all { c -> c in "01" } }
                    ?.map { it == '1' }
                    ?.let { JSONArray(it) }
            isBool -> input.takeIf { it == "0" || it == "1" }?.let { it == "1" }
            field == "weightKg" -> input.toDoubleOrNull()?.takeIf { it.isFinite() }
            else -> input.toIntOrNull()
        }
        if (value == null) {
            vm.events.track("error", "where" to "coach", "code" to "invalid_tool_arguments")
            vm.setMessage(t("Invalid profile change."))
            return
        }
        val patch = JSONObject().put(field, value)
        saving = true
        scope.launch {
            try {
                val changed = vm.changeCoachMemory(
                    JSONObject().put("kind", "profile").put("profile", patch).put("who", "rider")
                )
                if (changed) {
                    vm.setMessage(t("Saved"))
                }
            } catch (error: Exception) {
                vm.events.error("coach", error)
                vm.setMessage(t("Could not save the change"))
            } finally {
                // Runs on success and on failure, so the saving flag never stays set.
                saving = false
            }
        }
    }
}
