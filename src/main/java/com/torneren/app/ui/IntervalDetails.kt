package com.torneren.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.collapse
import androidx.compose.ui.semantics.expand
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.torneren.app.t
import com.torneren.app.workout.IntervalSummary

/** Builds the summary line and per-interval table rows. Null when there's nothing to report (no data). */
fun formatIntervals(intervals: IntervalSummary?): IntervalReportText? {
    intervals ?: return null
    // An empty list is treated like null, so IntervalDetails renders nothing at all.
    if (intervals.items.isEmpty()) return null
    val line = run {
        // For example, hits 3 and total 5 give "3/5 intervals hit".
        val base = t("{0}/{1} intervals hit", intervals.hits, intervals.total)
        if (intervals.faded) "$base · ${t("power faded")}" else base
    }
    // Each row has six cells, in the same order as the header built in IntervalDetails; a missing
    // avgHr shows as "—" so the column count stays fixed.
    val rows = intervals.items.map { i ->
        listOf(
            i.number.toString(), formatTime(i.seconds), i.target.toString(), i.actual.toString(),
            "${i.percent}%", (i.avgHr?.toString() ?: "—"),
        )
    }
    return IntervalReportText(line, rows)
}

/**
 * Localized, table-aligned interval-by-interval breakdown. Renders nothing when there is no
 * per-interval data. Collapsed by default: only the one-line "N/total intervals hit" summary shows
 * until the rider taps it to expand the per-interval table (the summary line itself is the toggle).
 */
@Composable
fun IntervalDetails(intervals: IntervalSummary?) {
    val report = formatIntervals(intervals) ?: return
    // Collapsed until the rider taps the summary line (which stays visible as the control).
    var expanded by rememberSaveable { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The whole row toggles (a 1-line text + caret is well under the 48dp touch-target floor).
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable(role = Role.Button) { expanded = !expanded }
                // Exposes an expand or collapse accessibility action matching the current state.
                .semantics(mergeDescendants = false) {
                    if (expanded) {
                        // Only the action matching the current state is exposed, and returning
                        // true reports it as handled.
                        collapse { expanded = false; true }
                    } else {
                        expand { expanded = true; true }
                    }
                },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 lets the summary take the free width and keeps the caret at the end.
            Text(report.line, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Caret is a visual state cue only; the row's expand/collapse action carries the state.
            Text(if (expanded) "▴" else "▾", modifier = Modifier.clearAndSetSemantics { })
        }
        if (expanded) {
            // These six headers must match the cell order from formatIntervals, because columns
            // are sized by position: index 0 gets weight 0.5 and every other index gets 1.
            IntervalTableRow(listOf("#", t("Time"), t("Target W"), t("Avg W"), t("% of target"), t("HR (bpm)")), header = true)
            HorizontalDivider()
            for (row in report.rows) {
                IntervalTableRow(row)
            }
        }
    }
}

@Composable
private fun IntervalTableRow(cells: List<String>, header: Boolean = false) {
    // The `#` column is narrow so it doesn't steal the other columns' space on a phone:
    // weight 0.5 vs 1.0 for the rest.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = if (header) Alignment.Bottom else Alignment.CenterVertically
    ) {
        // Cells are end-aligned so numbers line up in each column. Header rows align to the bottom
        // so labels that wrap still sit on a shared last line.
        cells.forEachIndexed { i, cell ->
            Text(
                cell,
                fontWeight = if (header) FontWeight.Bold else FontWeight.Normal,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.End,
                modifier = Modifier.weight(if (i == 0) 0.5f else 1f),
            )
        }
    }
}
