package com.torneren.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.torneren.app.AppViewModel
import com.torneren.app.coach.Coach
import com.torneren.app.coach.CoachMessage
import com.torneren.app.coach.CoachProposal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ProposalCard(vm: AppViewModel, message: CoachMessage, proposal: CoachProposal) {
    val coach = vm.coach
    val scope = rememberCoroutineScope()
    // Remembered per card. While true the confirmation dialog shows, and both dismiss and confirm
    // reset it.
    var confirm by remember { mutableStateOf(false) }
    // Health-related proposals need an explicit confirmation before they are applied.
    if (confirm) {
        HealthConfirmation(
            onDismiss = { confirm = false },
            onConfirm = {
                confirm = false
                applyProposal(scope, vm, proposal, coach, message)
            },
        )
    }
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, coachColor),
    ) {
        Button(onClick = {
            if (proposal.section == "health") {
                confirm = true
            } else {
                applyProposal(scope, vm, proposal, coach, message)
            }
        }) {
            Text("Apply")
        }
    }
}

/**
 * Shared by the direct button path and the confirmed health path, so both apply a proposal the
 * same way.
 */
private fun applyProposal(
    scope: CoroutineScope,
    vm: AppViewModel,
    proposal: CoachProposal,
    coach: Coach,
    message: CoachMessage,
) {
    // The scope comes from rememberCoroutineScope, so the apply is cancelled if the card leaves
    // composition before it finishes.
    scope.launch {
        // Memory kinds go through applyMemory with a flag that is true only for the health
        // section. Every other kind, including unknown ones, falls to apply. The result replaces
        // vm.message.
        vm.message = when (proposal.kind) {
            "notes", "profile", "plan_edit", "race" ->
                coach.applyMemory(message, proposal.section == "health")
            else -> coach.apply(message)
        }
    }
}

/** Green used for all coach-originated UI. */
private val coachColor = Color(0xFF3FB950)
