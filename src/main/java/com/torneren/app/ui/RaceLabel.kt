package com.torneren.app.ui

import com.torneren.app.plan.Race

/**
 * Builds "<priority> · <name>" for one race.
 */
private object RaceLabel : (Race) -> CharSequence {
    override fun invoke(it: Race): CharSequence = "${it.priority} · ${it.name}"
}
