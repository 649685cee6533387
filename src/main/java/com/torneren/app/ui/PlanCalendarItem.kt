/*
 * Draws one training plan as a lazy-list item, showing its name, week-1 start, optional
 * description and AI-change time, followed by calendar buttons. Saving an .ics file launches the
 * given launcher with a file name built from the plan name. The link buttons appear only while the
 * model has a non-empty account email. The caller owns confirmNewLink, and the New calendar link
 * button sets it to true to open a confirming dialog.
 */
package com.torneren.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torneren.app.AppViewModel
import com.torneren.app.t
import com.torneren.app.plan.TrainingPlan
import com.torneren.app.workout.Export
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Card for one plan: name, week-1 start, description, AI-change stamp and calendar actions;
 * confirmNewLink controls whether the dialog is shown.
 */
@Composable
internal fun LazyItemScope.PlanCalendarItem(
    plan: TrainingPlan,
    model: AppViewModel,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    coroutineScope: CoroutineScope,
    clipboard: ClipboardManager,
    confirmNewLink: MutableState<Boolean>,
) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(plan.name, style = MaterialTheme.typography.headlineSmall)
            Text(
                plan.startDate()?.let {
                    t("Week 1 starts {0}", it.dashboardDate("d MMMM yyyy"))
                } ?: "",
                color = dashboardGood, fontWeight = FontWeight.Bold
                                 )
            // An empty description draws nothing, so no blank line is left.
            if (plan.description.isNotEmpty()) {
                Text(plan.description, style = MaterialTheme.typography.bodySmall)
            }
            // The time is passed to Date(long), so it is read as epoch milliseconds and shown in
            // the default locale's date-time style.
            plan.coachChangedAt?.let { at ->
                Text(
                    t(
                        "Changed by AI · {0}",
                        DateFormat.getDateTimeInstance().format(Date(at))
                     ),
                    style = MaterialTheme.typography.bodySmall
                    )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Keyed on launcher and plan, so a renamed plan gets a new lambda with the new
                // file name, and otherwise one instance is kept across recompositions.
                val saveIcs =
                    remember<() -> Unit>(launcher, plan) {
                        { launcher.launch(Export.fileName(plan.name, ".ics")) }
                    }

                    TextButton(onClick = saveIcs) { Text(t("Save to calendar (.ics)")) }
                if (model.accountEmail.isNotEmpty()) {
                    // Rebuilt only when the scope, model or clipboard changes.
                    val copyLink =
                        remember<() -> Unit>(coroutineScope, model, clipboard) {
                            {
                                // Runs the suspend call off the click; a link is copied to the
                                // clipboard, and without one the clipboard is unchanged.
                                coroutineScope.launch { CopyCalendarLink(model, clipboard)() }
                                Unit
                            }
                        }

                    TextButton(onClick = copyLink) { Text(t("Copy calendar link")) }
                }
            }
            // This button sits in the Column below the Row, under the same account-email rule.
            if (model.accountEmail.isNotEmpty()) {
                // It has no keys, so the lambda made on first composition is kept for the life of
                // this item.
                val askNewLink = remember<() -> Unit>({ { confirmNewLink.value = true } }
                                                        )

                TextButton(onClick = askNewLink) { Text(t("New calendar link")) }
            }
            // The dialog stays while confirmNewLink is true; dismissing sets it back to false.
            if (confirmNewLink.value) {
                val onDismissRequest = remember<() -> Unit>({ { confirmNewLink.value = false } })

                // Both buttons are built by invoking helper objects that share the same
                // confirmNewLink state.
                AlertDialog(
                    onDismissRequest = onDismissRequest,
                    confirmButton = { NewCalendarLinkButton(coroutineScope, model, clipboard, confirmNewLink)() },
                    dismissButton = { ConfirmDismissButton(confirmNewLink)() },
                    text = { Text(t("Make a new calendar link? The old link stops working at once, so calendars subscribed to it stop updating \u2013 subscribe them again with the new link.")) },
                )
            }
        }
}
