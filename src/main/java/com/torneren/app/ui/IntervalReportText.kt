package com.torneren.app.ui

/** Text of an interval report: a summary line and its table rows. */
data class IntervalReportText(val line: String, val rows: List<List<String>>)
