/*
 * Turns stored race sport and kind values into display labels and builds a localized one-line race
 * summary; raceDetails fills its template with raceDisplayDate, translated labels, a
 * locale-formatted distance and the priority.
 */
package com.torneren.app.plan

import com.torneren.app.Tr
import com.torneren.app.t
import java.text.NumberFormat
import java.time.format.DateTimeFormatter

/** Race sports, keyed by their stored value. */
internal val raceSports = mapOf(
    "ride" to "Cycling", "run" to "Running", "duathlon" to "Duathlon",
)

/** Race kinds per sport, keyed by their stored value. */
internal val raceKinds = mapOf(
    "ride" to mapOf(
        "road" to "Road race",
        "gran_fondo" to "Gran Fondo",
        "mtb" to "Mountain bike race",
        "time_trial" to "Time trial",
        "other" to "Other",
    ),
    "run" to mapOf("road" to "Road race", "trail" to "Trail race", "other" to "Other"),
    "duathlon" to mapOf("duathlon" to "Duathlon", "other" to "Other"),
)

internal fun raceDisplayDate(race: Race): String =
    race.date.format(DateTimeFormatter.ofPattern("d MMM yyyy", Tr.locale))

/**
 * getValue throws if race.sport is missing from either map or race.kind is missing from that
 * sport's kinds, e.g. kind "road" with sport "duathlon".
 */
internal fun raceDetails(race: Race): String = t(
    "{0} · {1} · {2} · {3} km · {4}",
    raceDisplayDate(race),
    t(raceSports.getValue(race.sport)),
    t(raceKinds.getValue(race.sport).getValue(race.kind)),
    NumberFormat.getNumberInstance(Tr.locale).format(race.distanceKm),
    race.priority,
)
