package com.torneren.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torneren.app.AppViewModel
import com.torneren.app.t

@Composable
fun CoachScreen(vm: AppViewModel, openProfile: () -> Unit) {
    val coach = vm.coach
    val scope = rememberCoroutineScope()
    val input = remember { mutableStateOf("") }
    val list = rememberLazyListState()

    // Read the versions so this screen recomposes when the coach or the plans change.
    coach.version
    vm.plans.version
    // With no account email the chat is not shown, and neither the auto-scroll effect nor the list
    // is set up.
    if (vm.accountEmail.isEmpty()) {
        Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)) {
            Text(t("Sign in to talk to the coach"), style = MaterialTheme.typography.headlineSmall)
            Text(t("The coach runs on the TorneRen server, so it needs your account."))
            Button(openProfile) { Text(t("Set up sync")) }
        }
        return
    }
    // Scroll to the last item whenever a message is added or the streamed reply grows.
    val itemCount = coach.messages.size + 4
    // When streaming ends, partial becoming null also changes this key, so one last scroll runs.
    LaunchedEffect(coach.messages.size, coach.partial?.length) { list.animateScrollToItem(itemCount - 1) }

    Column(Modifier.fillMaxSize().imePadding()) {
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = list,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            coachMessagesContent(coach, vm, scope, input, this)
        }

        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = input.value,
                    onValueChange = { v -> input.value = v },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text(t("Ask your coach…")) },
                    maxLines = 5,
                )
                // Sending is blocked while a reply is in progress and for blank or whitespace-only
                // input.
                Button(onClick = { sendCoachMessage(input, coach, scope) },
                    enabled = !coach.busy && input.value.isNotBlank()) { Text("↑") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Show the remaining daily quota when it is known.
                val q = coach.left?.let { t("{0} messages left today. ", it) }.orEmpty()
                Text(q + t("Your messages and training data are sent to Anthropic (Claude) to answer them."),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelSmall)
                // New chat is offered only when there is a conversation and no reply is in
                // progress.
                if (coach.messages.isNotEmpty() && !coach.busy)
                    TextButton(onClick = { coach.clear() }) { Text(t("New chat")) }
            }
        }
    }
}
