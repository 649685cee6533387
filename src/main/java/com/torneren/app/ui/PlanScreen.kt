/*
 * Builds the Plan tab as one lazy list: a heading, then either a message for no plan or, for the
 * active plan, a calendar card, a note and one header plus seven day cards per week. Each day card
 * gets its date and sessions from the plan. It hands every session to SessionRow along with
 * today's date, the rides grouped by date and the shared workout lookup, so all rows read the same
 * values. The week and day keys include the plans' version, so a new version gives those items new
 * keys. Calendar export goes through a document-creation launcher.
 */
package com.torneren.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import com.torneren.app.AppViewModel
import com.torneren.app.Tr
import com.torneren.app.t
import com.torneren.app.tabScreenPadding
import com.torneren.app.data.rideDate
import com.torneren.app.plan.sessionsOf
import java.time.LocalDate

/**
 * The Plan tab: the active plan with its calendar actions, then its weeks and days, where a
 * session can be marked done (or undone) and today's session ridden.
 */
@Composable
fun PlanScreen(vm: AppViewModel, openRide: () -> Unit) {
    // Part of the day items' keys, so marking a session done redraws the days.
    val version = vm.plans.version
    // Null means no plan is active, which switches the list to the short message below instead of
    // weeks.
    val plan = vm.plans.active
    val today = LocalDate.now()
    // remember compares its key with equals, and lists compare by content, so the grouping below
    // is redone only when the rides change, not on every recomposition.
    val rides = vm.history.rides.toList()
    val ridesByDate = remember(rides) { rides.groupBy { it.rideDate } }
    // Built once per view model and shared by every session row.
    val find = remember(vm) { ScoreWorkoutLookup(vm) }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Created here and handed to PlanCalendarItem as a MutableState, so that item can both read
    // and set it.
    val newLink = remember { mutableStateOf(false) }
    // The file picker answers later, so the callback reads vm.plans.active again instead of the
    // captured plan. A cancelled picker gives a null uri, and a plan that is no longer active by
    // then is not written.
    val saveCalendar = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/calendar")) { uri ->
        val active = vm.plans.active
        if (uri != null && active != null) vm.exportCalendar(uri, active)
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = tabScreenPadding,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text(t("TRAINING PLAN"), style = MaterialTheme.typography.labelLarge) }
        if (plan == null) {
            item {
                Column {
                    Text(t("No active plan"), style = MaterialTheme.typography.headlineSmall)
                    Text(t("Build a plan in TorneRen on your computer and start it. It shows up here within a minute."))
                }
            }
        } else {
            item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        PlanCalendarItem(plan, vm, saveCalendar, scope, clipboard, newLink)
                    }
                }
            }
            item {
                Text(
                    t("To change this plan, open it in TorneRen on your computer."),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // week is zero-based, so index 0 shows as WEEK 1. A non-empty label is added after a
            // bullet, and an empty one adds nothing.
            for (week in plan.weeks.indices) {
                item(key = "week-$week-$version") {
                    val label = plan.weeks[week].label
                    Text(
                        t("WEEK {0}", week + 1) + if (label.isNotEmpty()) "  •  " + Tr.weekLabel(label) else "",
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                // Every week always gets seven day cards, and day indexes weekdays.
                for (day in 0..6) {
                    item(key = "day-$week-$day-$version") {
                        // A null date leaves only the weekday name in the heading.
                        val date = plan.dateOf(week, day)
                        val sessions = plan.weeks[week].sessionsOf(day)
                        Card(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(12.dp)) {
                                Text(
                                    t(weekdays[day]) + (date?.let { "  " + it.dashboardDate("d MMM") } ?: "") +
                                        if (date == today) "  •  " + t("today") else "",
                                    style = MaterialTheme.typography.labelLarge,
                                )
                                // A day with no sessions shows Rest instead of rows.
                                if (sessions.isEmpty()) {
                                    Text(t("Rest"))
                                }
                                for (session in sessions) {
                                    SessionRow(vm, plan, week, day, session, today, ridesByDate, find, openRide)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
