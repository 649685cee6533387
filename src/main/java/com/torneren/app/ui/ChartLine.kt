/*
 * Pairs a series of chart values with the color to draw it.
 */
package com.torneren.app.ui

import androidx.compose.ui.graphics.Color

internal data class ChartLine(val values: List<Double>, val color: Color)
