/*
 * Builds the dashboard's insight cards in Compose: fitness, fatigue and form; the power curve with
 * an FTP estimate; FTP history; and recovery. Every card wraps its content in DashboardCard and
 * uses Label, Number, Fact and ChartNote for text. Each chart goes through the private LineChart,
 * which puts all lines of one chart on a single shared vertical scale. rememberPowerRides feeds
 * PowerCard: it picks the last year's rides, parses their TCX files on Dispatchers.IO inside a
 * LaunchedEffect, caches bests per file for the current account owner, and publishes them through
 * a state value that starts empty. Text goes through t(...), and dates and decimals are formatted
 * with Tr.locale.
 */
package com.torneren.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.torneren.app.AppViewModel
import com.torneren.app.Tr
import com.torneren.app.t
import com.torneren.app.data.FtpEntry
import com.torneren.app.data.PowerCurve
import com.torneren.app.data.Profile
import com.torneren.app.data.Recovery
import com.torneren.app.data.RideRecord
import com.torneren.app.data.fitnessSeries
import com.torneren.app.data.rideDate
import com.torneren.app.plan.Advice

import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A card with the shared padding and spacing of the dashboard cards. */
@Composable
@Suppress("LongParameterList")
private fun DashboardCard(title: String, content: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        // The title is the first child of the column, so spacedBy(8.dp) separates it from the
        // content just as it separates the other children.
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Label(title)
            content()
        }
    }
}

/** Green of the dashboard charts: fitness, recent bests, FTP. */
val dashboardGood = Color(0xFF3FB950)

/** Orange of the dashboard charts: fatigue. */
val offColor = Color(0xFFF0883E)

/** A date in the app's language, e.g. "d MMM" gives "3 Mar". */
fun LocalDate.dashboardDate(pattern: String): String = format(DateTimeFormatter.ofPattern(pattern, Tr.locale))

/** A card's small capital heading. */
@Composable
internal fun Label(text: String) =
    Text(
        text,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

/** A figure with its label above and an optional line below. */
@Composable
internal fun Number(label: String, value: String, sub: String) {
    Label(label)
    Text(value, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
    // An empty sub drops the note entirely, so callers pass "" for a figure with no caption, such
    // as FORM, or W/kg when the weight is unknown.
    if (sub.isNotEmpty()) {
        ChartNote(sub)
    }
}

/** One labelled value on a line. */
@Composable
internal fun Fact(label: String, value: String) {
    // SpaceBetween pins the label to the left edge and the value to the right edge.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label)
        Text(value, fontWeight = FontWeight.Bold)
    }
}

/** A suggestion with buttons to apply or dismiss it. */
@Composable
@Suppress("LongParameterList")
fun AdviceCard(advice: Advice, onApply: () -> Unit, onDismiss: () -> Unit) {
    // The card keeps no state of its own; whether it goes away after Apply or Not now depends on
    // what the callers' lambdas do.
    DashboardCard(t("SUGGESTION")) {
        Text(advice.title, style = MaterialTheme.typography.titleMedium)
        Text(advice.text)
        Button(onApply, Modifier.fillMaxWidth()) { Text(advice.button) }
        OutlinedButton(onDismiss) { Text(t("Not now")) }
    }
}

/** The explanatory line under a chart. */
@Composable
private fun ChartNote(text: String) =
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

/**
 * Fitness, fatigue and form over the last 90 days, counted from rides with
 * power data using the current FTP.
 */
@Composable
@Suppress("LongParameterList", "MagicNumber")
fun FitnessCard(rides: List<RideRecord>, profile: Profile, today: LocalDate) {
    // The series is recomputed only when rides, profile or today change; 90 is the number of days
    // asked for.
    val days = remember(rides, profile, today) { fitnessSeries(rides, profile.ftp, today, 90, profile) }
    // Only runs dated on or before today count. A run lifts the seven-day minimum below, so a
    // single run day can already show the card.
    val hasRun = rides.any { it.sport == "run" && it.rideDate <= today }
    DashboardCard(t("FITNESS")) {
        // days.any also guarantees the list is not empty, so days.last() and days.first() below
        // cannot throw.
        if ((hasRun || days.size >= 7) && days.any { it.tss != 0 }) {
            val last = days.last()
            // The headline form is worked out here from the last day's fitness minus fatigue,
            // while the chart's grey line uses each day's form field.
            val form = last.fitness - last.fatigue
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.weight(1f)) {
                    Number(t("FITNESS"), last.fitness.formatNumber(), t("42-day load"))
                }
                Column(modifier = Modifier.weight(1f)) {
                    Number(t("FATIGUE"), last.fatigue.formatNumber(), t("7-day load"))
                }
                Column(modifier = Modifier.weight(1f)) {
                    Number(t("FORM"), form.formatNumber(), "")
                }
            }
            // Thresholds are tested top-down and the first match wins. For example, a form of
            // exactly 5 is not above 5 but is above -10, so it reads "balanced"; exactly -30 falls
            // through to "very tired".
            val message =
                when {
                    form > 15 -> t("very fresh \u2013 you may be losing fitness")
                    form > 5 -> t("fresh \u2013 good for a test or an event")
                    form > -10 -> t("balanced")
                    form > -30 -> t("building \u2013 normal during hard training")
                    else -> t("very tired \u2013 take an easy day")
                }
            ChartNote(message)
            // All three lines share one scale, and zeroLine forces 0 into the range, so negative
            // form is drawn below the zero axis.
            LineChart(
                lines = listOf(
                    ChartLine(days.map { it.fitness }, dashboardGood),
                    ChartLine(days.map { it.fatigue }, offColor),
                    ChartLine(days.map { it.form }, MaterialTheme.colorScheme.onSurfaceVariant),
                ),
                left = days.first().date.dashboardDate("d MMM"),
                right = t("today"),
                zeroLine = true,
                modifier = Modifier.height(150.dp).testTag("fitness-chart"),
            )
            if (hasRun) {
                ChartNote(formatSplit(t("Run"), last.runFitness, last.runFatigue))
                // The bike share is not read separately; it is the total minus the run share, for
                // both fitness and fatigue.
                ChartNote(formatSplit(t("Bike"), last.fitness - last.runFitness, last.fatigue - last.runFatigue))
                ChartNote(t("Daily training load from running and cycling drives these three values."))
            } else {
                ChartNote(t("Green: fitness. Orange: fatigue. Grey: form (fitness minus fatigue). Counted from rides with power data, using your current FTP."))
            }
        } else {
            ChartNote(t("After a week or two of rides with power data, this shows how your fitness and fatigue develop."))
        }
    }
}

/**
 * Power rides of the last year, read from their TCX files off the main thread.
 * Bests already derived for a file are reused until the account changes.
 */
@Composable
@Suppress("LongParameterList")
fun rememberPowerRides(
    vm: AppViewModel,
    rides: List<RideRecord>,
    today: LocalDate,
): List<PowerCurve.Ride> {
    // One account's derivations stay one account's, even while they are computed.
    val owner = vm.prefs.accountOwner
    // The window runs from today minus 364 days through today, both ends inclusive, so it covers
    // 365 calendar days. Each ride in it is paired with its TCX file.
    val recent =
        remember(owner, rides, today) {
            rides.mapNotNull { ride ->
                val date = PowerCurve.recordingDate(ride.startEpoch)
                if (date < today.minusDays(364) || date > today) {
                    return@mapNotNull null
                }
                date to vm.history.tcxFile(ride.id)
            }
        }
    // The cache is keyed on the owner, so switching accounts starts from an empty map.
    val memory = remember(owner) { LinkedHashMap<File, List<Int>>() }
    // A new state is created whenever recent changes, so callers see an empty list until the
    // effect below finishes parsing.
    val result = remember(owner, recent) { mutableStateOf<List<PowerCurve.Ride>>(emptyList()) }
    // When owner or recent changes, Compose cancels the running effect and starts a new one, so
    // only the newest window publishes a result.
    LaunchedEffect(owner, recent) {
        // The IO block works from a copy of the cache and never reads the shared map while it
        // runs.
        val previous = memory.toMap()
        val parsed =
            withContext(Dispatchers.IO) {
                // Cached bests are reused without rereading the file; they were already checked
                // for a positive value when they were stored.
                recent.mapNotNull { (date, file) ->
                    // An unreadable file, or one with no power in it, gives no ride.
                    val bests = previous[file]
                        ?: runCatching { PowerCurve.bests(PowerCurve.readPower(file)) }.getOrNull()
                            ?.takeIf { it.any { w -> w > 0 } }
                        ?: return@mapNotNull null
                    file to PowerCurve.Ride(date, bests)
                }
            }
        // The cache is rebuilt from this pass alone. Files that left the window are evicted, and
        // files that failed are not stored, so they are tried again on the next pass.
        memory.clear()
        for ((file, ride) in parsed) {
            memory[file] = ride.bests
        }
        // Writing the state value recomposes every caller that read result.value.
        result.value = parsed.map { it.second }
    }
    return result.value
}

/**
 * Best power per duration: the best of the last year in grey and the best of
 * the last six weeks in green, with an FTP estimate that can be applied or
 * dismissed.
 */
@Composable
@Suppress("LongParameterList", "MagicNumber")
fun PowerCard(
    rides: List<PowerCurve.Ride>,
    today: LocalDate,
    profile: Profile,
    dismissed: List<String>,
    onSetFtp: (Int) -> Unit,
    onDismiss: (String) -> Unit,
) {
    val year = remember(rides, today) { PowerCurve.between(rides, today.minusDays(364), today) }
    // reach is one past the last duration with a positive yearly best. For example, [900, 600, 0,
    // 300, 0] gives 4, and the chart stops there. With no positive value, indexOfLast returns -1
    // and reach is 0.
    val reach = year.indexOfLast { it > 0 } + 1
    // Without one reading, no curve: a chart of nothing is not worth a card.
    if (reach == 0) {
        return
    }
    val recent =
        remember(rides, today) { PowerCurve.between(rides, today.minusDays(41), today) }
    val estimate = remember(rides, today) { PowerCurve.estimatedFtp(rides, today) }
    val durations = PowerCurve.durations
    DashboardCard(t("POWER CURVE")) {
        // The four tiles read duration indices 0, 3, 5 and 7 straight out of recent and durations,
        // so both lists need at least eight entries.
        for (row in listOf(listOf(0, 3), listOf(5, 7))) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                for (index in row) {
                    val watts = recent[index]
                    Column(modifier = Modifier.weight(1f)) {
                        Number(
                            PowerCurve.label(durations[index]),
                            if (watts > 0) "$watts W" else "\u2014",
                            if (watts > 0 && profile.weightKg > 0) {
                                // For example, 300 W at 75 kg shows "4.0 W/kg".
                                String.format(Tr.locale, "%.1f W/kg", watts / profile.weightKg)
                            } else {
                                ""
                            },
                        )
                    }
                }
            }
        }
        // A duration with no reading yet keeps the value before it instead of
        // falling to zero.
        fun points(window: List<Int>): List<Double> {
            // For example, [500, 0, 320] gives [500, 500, 320]. Leading zeros stay 0 until the
            // first reading. take(reach) cuts both lines at the yearly reach, so they share the
            // same x spacing.
            var carried = 0
            return window.take(reach).map { value ->
                if (value > 0) {
                    carried = value
                }
                carried.toDouble()
            }
        }
        // Both lines have reach points, and the right label names the longest duration that has a
        // yearly reading.
        LineChart(
            lines =
                listOf(
                    ChartLine(points(year), MaterialTheme.colorScheme.onSurfaceVariant),
                    ChartLine(points(recent), dashboardGood),
                ),
            left = PowerCurve.label(durations.first()),
            right = PowerCurve.label(durations[reach - 1]),
            modifier = Modifier.height(130.dp).testTag("power-curve-chart"),
        )
        ChartNote(t("Green: best power of the last 6 weeks. Grey: of the last year. From rides recorded with TorneRen on this phone."))
        // Offered only when the estimate is at least 3% above the current FTP
        // and has not been dismissed.
        if (estimate != null && estimate >= profile.ftp * 1.03 && "ftp:$estimate" !in dismissed) {
            Text(
                t("Your FTP looks higher: about {0} W (now {1} W)", estimate, profile.ftp),
                fontWeight = FontWeight.Bold,
            )
            ChartNote(t("From your best 20 minutes of the last 60 days (95% of it), or your best hour if higher. A ramp test confirms it."))
            // Keyed on onSetFtp and estimate, so the button gets the same lambda across
            // recompositions until either one changes.
            val apply = remember(onSetFtp, estimate) { { onSetFtp(estimate) } }
            Button(apply, Modifier.fillMaxWidth()) { Text(t("Set FTP to {0} W", estimate)) }
            val dismiss = remember(onDismiss, estimate) { { onDismiss("ftp:$estimate") } }
            OutlinedButton(dismiss) { Text(t("Not now")) }
        }
    }
}

/**
 * The rider's FTP and its history, drawn as a chart once there are at least two
 * dated entries.
 */
@Composable
@Suppress("LongParameterList", "MagicNumber")
fun FtpHistoryCard(history: List<FtpEntry>, profile: Profile, today: LocalDate, onTest: () -> Unit) {
    // Entries whose date is not an ISO date that LocalDate.parse accepts are dropped without
    // notice. The first and last remaining entries are taken as the oldest and newest, so history
    // is expected in date order.
    val entries = history.mapNotNull { entry -> runCatching { LocalDate.parse(entry.date) }.getOrNull()?.to(entry.ftp) }
    DashboardCard(t("RIDER  \u2022  FTP HISTORY")) {
        Fact("FTP", "${profile.ftp} W")
        if (profile.weightKg > 0) {
            // For example, 250 W at 70 kg shows "3.57 W/kg".
            Fact(t("Power to weight"), String.format(Tr.locale, "%.2f W/kg", profile.ftp / profile.weightKg))
        }
        if (entries.size >= 2) {
            // Points are spread along the days between entries, not by index.
            val first = entries.first().first
            // end reaches at least today, so the latest FTP is drawn flat up to today.
            val end = maxOf(today, entries.last().first)
            // The span is at least one day, so entries that all share one date do not divide by
            // zero. For example, entries on day 0 and day 30 with today on day 60 give positions
            // 0, 0.5 and 1.0.
            val span = ChronoUnit.DAYS.between(first, end).coerceAtLeast(1).toDouble()
            // The last value is appended a second time to pair with the end position. Because
            // positions is given, each value holds until the next change.
            LineChart(
                lines = listOf(ChartLine(entries.map { it.second.toDouble() } + entries.last().second.toDouble(), dashboardGood)),
                left = "${first.dashboardDate("d MMM yyyy")}  \u2022  ${entries.first().second} W",
                right = "${profile.ftp} W",
                positions = (entries.map { it.first } + end).map { ChronoUnit.DAYS.between(first, it) / span },
                modifier = Modifier.height(90.dp).testTag("ftp-history-chart"),
            )
            // The change is measured against the oldest entry, not the previous one. For example,
            // 260 W now against a first entry of 240 W reads "+20 W since …"; a drop uses the
            // Unicode minus sign.
            val delta = profile.ftp - entries.first().second
            val since =
                t(
                    "{0} W since {1}",
                    "${if (delta >= 0) "+" else "\u2212"}${abs(delta)}",
                    first.dashboardDate("d MMM yyyy"),
                )
            Text(since, fontWeight = FontWeight.Bold)
            // Lists at most the four newest entries, newest first.
            entries.asReversed().take(4).forEach { (date, ftp) ->
                ChartNote("${date.dashboardDate("d MMM yyyy")}   $ftp W")
            }
        } else {
            ChartNote(t("Your FTP history starts here. Each change, from a test or typed in, is added to a chart."))
        }
        OutlinedButton(onTest) { Text(t("Test my FTP")) }
    }
}

/**
 * The latest day of HRV, resting heart rate and sleep from Health Connect, each against its
 * normal (the mean of up to seven days before it).
 */
@Composable
@Suppress("MagicNumber")
fun RecoveryCard(recovery: Recovery?) {
    DashboardCard(t("RECOVERY")) {
        if (recovery == null) {
            ChartNote(t("No recovery data from the last days in Health Connect."))
        } else {
            val day = recovery.day
            // The normal is rounded to a whole number; a missing normal gives "", which Number
            // shows as no line.
            fun normal(value: Double?) = value?.let { t("normal {0}", it.roundToInt()) } ?: ""
            // Sleep reads as h:mm, so 27000 s shows "7:30 h".
            fun sleep(secs: Double) = secs.roundToInt().let { "${it / 3600}:${((it % 3600) / 60).toString().padStart(2, '0')} h" }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.weight(1f)) {
                    // A missing value shows an em dash instead of a number, while its normal can
                    // still appear below it.
                    Number("HRV", day.hrv?.let { "${it.roundToInt()} ms" } ?: "\u2014", normal(recovery.hrvNormal))
                }
                Column(modifier = Modifier.weight(1f)) {
                    Number(t("RESTING HR"), day.restingHr?.let { "$it bpm" } ?: "\u2014", normal(recovery.restingNormal))
                }
                Column(modifier = Modifier.weight(1f)) {
                    Number(
                        t("SLEEP"),
                        day.sleepSecs?.let { sleep(it.toDouble()) } ?: "\u2014",
                        recovery.sleepNormal?.let { t("normal {0}", sleep(it)) } ?: "",
                    )
                }
            }
            // The verdict only reflects recovery.lowSignal; the comparison itself is not made
            // here.
            Text(
                if (recovery.lowSignal) t("Below your normal \u2013 consider an easier day.") else t("Within your normal range."),
                fontWeight = FontWeight.Bold,
            )
            ChartNote(t("From Health Connect. Normal = average of the 7 days before."))
        }
    }
}

/**
 * One chart, one frame. [positions] spreads the points along a timeline, 0 to 1,
 * and when given the line steps rather than sloping.
 */
@Composable
@Suppress("LongParameterList")
private fun LineChart(
    lines: List<ChartLine>,
    left: String,
    right: String,
    modifier: Modifier,
    zeroLine: Boolean = false,
    positions: List<Double>? = null,
) {
    // All lines are pooled so that they share one vertical scale. min() and max() need at least
    // one value across the lines.
    val all = lines.flatMap { it.values }
    val low = if (zeroLine) minOf(0.0, all.min()) else all.min()
    val high = if (zeroLine) maxOf(0.0, all.max()) else all.max()
    val zero = MaterialTheme.colorScheme.outlineVariant
    Canvas(modifier.fillMaxWidth()) {
        val inset = 4.dp.toPx()
        fun y(value: Double): Float =
            if (low == high) {
                size.height / 2
            } else {
                // high maps to the top inset and low to the bottom inset. For example, with low 0,
                // high 100, a height of 108 px and an inset of 4, the value 25 lands at 4 + 0.75 ×
                // 100 = 79.
                inset + (((high - value) / (high - low)).toFloat() * (size.height - 2 * inset))
            }
        if (zeroLine) {
            drawLine(zero, Offset(0f, y(0.0)), Offset(size.width, y(0.0)))
        }
        for (shown in lines) {
            val path = Path()
            var lastY = y(shown.values.first())
            shown.values.forEachIndexed { index, value ->
                val fraction = positions?.get(index) ?: (index.toDouble() / (shown.values.lastIndex.coerceAtLeast(1)))
                val x = inset + (fraction.toFloat() * (size.width - 2 * inset))
                val pointY = y(value)
                if (index == 0) {
                    path.moveTo(x, pointY)
                } else {
                    // The step moves horizontally to the new x at the previous height, then
                    // vertically to the new value.
                    if (positions != null) {
                        path.lineTo(x, lastY)
                    }
                    path.lineTo(x, pointY)
                }
                lastY = pointY
            }
            // A single value would leave a path holding only a moveTo, so a dot is drawn at the
            // left edge instead.
            if (shown.values.size == 1) {
                drawCircle(shown.color, 3.dp.toPx(), Offset(inset, lastY))
            } else {
                drawPath(path, shown.color, style = Stroke(width = 2.dp.toPx()))
            }
        }
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        ChartNote(left)
        ChartNote(right)
    }
}

@Suppress("MagicNumber")
private fun Double.formatNumber(): String {
    // Math.rint rounds halves to even, so 2.5 shows 2 and 3.5 shows 4. The hyphen is replaced with
    // the Unicode minus sign.
    val value = Math.rint(this).toInt()
    return value.toString().replace('-', '\u2212')
}

/** One sport's share of the day: the same three numbers, at the scale of that sport. */
private fun formatSplit(sport: String, fitness: Double, fatigue: Double): String =
    t(
        "{0} \u00b7 CTL {1} \u00b7 ATL {2} \u00b7 TSB {3}",
        sport,
        fitness.formatNumber(),
        fatigue.formatNumber(),
        (fitness - fatigue).formatNumber(),
    )
