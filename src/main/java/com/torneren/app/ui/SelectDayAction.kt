/*
 * When invoked, it writes its two fixed integers as a pair into the shared selected state.
 */
package com.torneren.app.ui

import androidx.compose.runtime.MutableState

private class SelectDayAction(
    private val w: Int,
    private val d: Int,
    private val selected: MutableState<Pair<Int, Int>?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = Pair(w, d)
    }
}
