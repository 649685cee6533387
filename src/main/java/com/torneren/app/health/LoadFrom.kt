/*
 * Five load source choices, with NONE meaning no source.
 */
package com.torneren.app.health

enum class LoadFrom { POWER, HEART_RATE, TIME, PACE, NONE }
