/*
 * Bundles a Step with its position index, step count and remaining value.
 */
package com.torneren.app.workout

data class StepInfo(val index: Int, val count: Int, val step: Step, val remaining: Int)
