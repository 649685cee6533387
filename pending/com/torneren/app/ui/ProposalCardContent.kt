package com.torneren.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.torneren.app.AppViewModel
import com.torneren.app.coach.Coach
import com.torneren.app.coach.CoachMessage
import com.torneren.app.coach.CoachProposal
import com.torneren.app.t

import kotlinx.coroutines.CoroutineScope

/** Content of the card for a coach proposal: what it changes, its status,
 *  and Approve / Reject buttons while it can still be applied. */
@Composable
fun ColumnScope.ProposalCardContent(
    proposal: CoachProposal,
    message: CoachMessage,
    coach: Coach,
    model: AppViewModel,
    scope: CoroutineScope,
    confirm: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Any kind not listed, including "changes", gets the plan-changes label.
        val label = when (proposal.kind) {
            "profile" -> t("PROPOSED PROFILE CHANGE")
            "notes"   -> t("PROPOSED COACH NOTES")
            "new_plan" -> t("PROPOSED NEW PLAN")
            else -> t("PROPOSED PLAN CHANGES")
        }
        Text(label, style = MaterialTheme.typography.labelSmall)
        Text(proposal.title, fontWeight = FontWeight.Bold)
        // Once the message has a status, use its stored lines;
        // otherwise describe the proposal locally.
        val described = message.lines
        // Stored lines are used only when a status is set and lines were stored; a status with
        // null lines still falls back to describing the proposal live.
        val lines = if (message.status.isNotEmpty() && described != null) {
            described
        } else {
            coach.describe(proposal)
        }
        lines.forEach { line ->
            Text("• $line", style = MaterialTheme.typography.bodyMedium)
        }
        // An empty or unrecognised status shows the actions; "applying" shows neither button, so
        // the proposal cannot be approved or rejected again while it is saving.
        when (message.status) {
            "applied" -> Text(t("Applied"), color = coachColor, fontWeight = FontWeight.Bold)
            "rejected" -> Text(t("Rejected"), style = MaterialTheme.typography.bodyMedium)
            "applying" -> Text(t("Saving…"), style = MaterialTheme.typography.bodyMedium)
            else -> {
                // A new whole plan can't be built here; show guidance
                // instead of an Approve button.
                if (proposal.kind == "new_plan") {
                    Text(
                        t("New plans are built in TorneRen on your computer – open the Plan page there."),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else if (proposal.kind != "changes" && coach.canApply(proposal)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        Button(onClick = {
                            // Health notes need the user's sharing confirmation first.
                            if (proposal.section == "health" && !proposal.notes.isNullOrBlank() && !model.healthSharingConfirmed) {
                                // This only raises the confirmation flag and does not apply the
                                // proposal.
                                confirm.value = true
                            } else {
                                applyProposal(scope, model, proposal, coach, message)
                            }
                        }) { Text(t("Approve")) }
                        // Rejecting works on the message, not the proposal.
                        OutlinedButton(onClick = { coach.reject(message) }) { Text(t("Reject")) }
                    }
                } else {
                    // The proposal can't be applied - explain rather than
                    // offer a button that cannot work.
                    Text(
                        t("This can no longer be applied."),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}
