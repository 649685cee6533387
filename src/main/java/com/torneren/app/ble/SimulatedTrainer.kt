/*
 * Simulates a trainer without hardware: construction runs one step and posts a main-looper
 * runnable that steps and reposts itself every second. Each step sets power, cadence and speed as
 * Compose state from the target, or from FREE_POWER when none is set. setTargetPower and release
 * only change the value the next step reads, and close stops the loop.
 */
package com.torneren.app.ble

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.random.Random

/** Fake trainer that simulates a ride without real hardware. */
class SimulatedTrainer(private val random: Random = Random) : DeviceLink {
    override val name = "Simulated trainer"
    override var connected by mutableStateOf(true)
        private set
    override val status = "Connected"
    override var power by mutableStateOf<Int?>(null)
        private set
    override var cadence by mutableStateOf<Int?>(null)
        private set
    override val heartRate: Int? = null
    override var speedKmh by mutableStateOf<Double?>(null)
        private set
    override val canControl = true

    var target: Int? = null
        private set

    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() { step(); handler.postDelayed(this, 1000) }
    }

    init { step(); handler.postDelayed(tick, 1000) }

    fun step() {
        if (!connected) return
        val t = target ?: FREE_POWER
        // nextInt(-7, 8) yields -7..7, so a 140 W target gives 133 to 147 W, never below zero.
        val watts = (t + random.nextInt(-7, 8)).coerceAtLeast(0)
        power = watts
        cadence = 88 + random.nextInt(-3, 4)
        // At 140 W this gives 28 + 3.5 = 31.5 km/h.
        speedKmh = 28 + watts / 40.0
    }

    override fun setTargetPower(watts: Int) { target = watts }
    override fun release() { target = null }
    override fun close() {
        connected = false
        handler.removeCallbacks(tick)
    }

    companion object {
        const val NAME = "Simulated trainer"
        const val FREE_POWER = 140
    }
}
