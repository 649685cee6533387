package com.torneren.app.ui

import com.torneren.app.plan.Race

/**
 * Labels a race as its priority and name, joined by a middle dot.
 */
private object RaceLabel : (Race) -> CharSequence {
    override fun invoke(race: Race): CharSequence = "${race.priority} · ${race.name}"
}
