package com.torneren.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.torneren.app.AppViewModel
import com.torneren.app.coach.CoachMessage
import com.torneren.app.t
import kotlinx.coroutines.launch

val coachColor = Color(0xFF3FB950)

@Composable
private fun Bubble(vm: AppViewModel, message: CoachMessage) {
    // Only the role "user" is drawn right-aligned. Every other role is drawn as a coach card.
    if (message.role == "user") {
        Row(
            modifier = Modifier.fillMaxWidth(), 
            horizontalArrangement = Arrangement.End, 
            verticalAlignment = Alignment.Top
        ) {
            // Start padding keeps user bubbles from spanning the full width, so they read as
            // right-aligned.
            Surface(
                shape = RoundedCornerShape(12.dp), 
                color = MaterialTheme.colorScheme.surfaceVariant, 
                modifier = Modifier.padding(start = 48.dp)
            ) {
                Text(
                    text = message.text, 
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)
                )
            }
        }
    } else {
        Card(modifier = Modifier.fillMaxWidth().padding(end = 24.dp)) {
            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = t("Coach"), 
                    style = MaterialTheme.typography.labelLarge, 
                    color = coachColor, 
                    fontWeight = FontWeight.Bold
                )
                Text(text = message.text)
                // The proposal card is drawn under the text only when the message carries a
                // proposal.
                message.proposal?.let { 
                    ProposalCard(vm = vm, message = message, proposal = it) 
                }
            }
        }
    }
}

@Composable
fun CoachScreen(vm: AppViewModel) {
    val coach = vm.coach
    val prefs = vm.prefs
    val scope = vm.viewModelScope
    var input by remember { mutableStateOf("") }

    // Clears the input and sends; text returned by the coach is put back into the input.
    fun send(text: String, prompt: String? = null) {
        // Returning while a request is in flight prevents overlapping sends. Blank text is never
        // sent, whether it comes from the keyboard, the button or the chip.
        if (coach.busy || text.isBlank()) return
        // The field is cleared before the request starts, so the user sees it empty right away
        // instead of after the reply.
        input = ""
        // This runs in viewModelScope, so the request keeps running if this screen leaves
        // composition before the reply arrives.
        scope.launch {
            val result = coach.send(text, prompt)
            // A null result leaves the field as it is. Any other value replaces the field's
            // current contents.
            if (result != null) input = result
        }
    }

    Column(Modifier.fillMaxSize()) {
        // With the coach disabled, only this notice is shown. The input row below sits in the
        // other branch, so nothing can be sent.
        if (!prefs.aiCoachEnabled) {
            // weight(1f) fills the height left over by the sibling rows, which keeps the input row
            // pinned to the bottom.
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth()
                    .padding(
                        androidx.compose.foundation.layout.PaddingValues(
                            horizontal = 24.dp, vertical = 30.dp
                        )
                    ), 
                horizontalAlignment = Alignment.CenterHorizontally, 
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    text = "AI Coach is optional.", 
                    style = MaterialTheme.typography.titleMedium, 
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Add an AI key in Settings to enable plan review and explanations.", 
                    style = MaterialTheme.typography.bodySmall, 
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Button(onClick = { vm.go(Screen.SETTINGS) }) { Text(t("Settings")) }
            }
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(), 
                contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp), 
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) { 
                item { 
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.AutoMirrored.Filled.Chat, 
                            contentDescription = null, 
                            tint = coachColor
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = t("Coach"), 
                            style = MaterialTheme.typography.titleLarge, 
                            color = coachColor, 
                            fontWeight = FontWeight.Bold
                        ) 
                    }
                }
                item { 
                    Text(
                        text = "Ask about today's plan, or have your AI coach review a recent short workout.", 
                        style = MaterialTheme.typography.bodySmall, 
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    ) 
                }
                // The starter chip appears only on an empty conversation. It passes an empty
                // prompt rather than the default null used for typed messages.
                if (coach.messages.isEmpty()) {
                    item { 
                        SuggestionChip(onClick = { 
                            send("What should I train today?", "") 
                        }, label = { Text("What should I train today?") }) 
                    }
                }
                // toList() hands the lazy list a separate list, so it does not iterate the coach's
                // own collection while that collection changes.
                items(coach.messages.toList()) { Bubble(vm, it) }
                // This trailing slot shows a spinner while busy. Otherwise it shows the last
                // error, but only once a conversation exists.
                item { 
                    if (coach.busy) {
                        CircularProgressIndicator(Modifier.padding(8.dp))
                    } else if (coach.messages.isNotEmpty() && coach.lastError != null) {
                        Text(
                            text = coach.lastError!!, 
                            color = MaterialTheme.colorScheme.error
                        ) 
                    } 
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(12.dp), 
                verticalAlignment = Alignment.CenterVertically, 
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The field is disabled while busy. It grows to at most three lines, and the
                // keyboard's Send action submits it.
                OutlinedTextField(
                    value = input, 
                    onValueChange = { input = it }, 
                    modifier = Modifier.weight(1f), 
                    placeholder = { Text("Ask...") }, 
                    enabled = !coach.busy, 
                    singleLine = false, 
                    maxLines = 3, 
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send), 
                    keyboardActions = KeyboardActions(
                        onSend = { send(input.trim()) }
                    )
                )
                // This enabled rule matches the guard in send(), so the button is never active
                // when a tap would be ignored.
                IconButton(
                    onClick = { send(input) }, 
                    enabled = !coach.busy && input.isNotBlank()
                ) { 
                    Icon(
                        Icons.AutoMirrored.Filled.Send, 
                        contentDescription = "Send", 
                        tint = coachColor
                    ) 
                }
            }
        }
    }
}
