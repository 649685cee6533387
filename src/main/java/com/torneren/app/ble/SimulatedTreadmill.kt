/*
 * Emulates a treadmill entirely in memory, exposing its readings as Compose state so observers
 * recompose on change. A coroutine launched on the given scope advances the belt's distance every
 * 250 ms and publishes a fresh reading and timestamp while connected. command() applies
 * control-point opcodes once control has been requested. stopBelt, dropConnection and reconnect
 * report events through the onInterrupted and onReady callbacks, and close() cancels the tick
 * before disconnecting.
 */
package com.torneren.app.ble

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * In-app treadmill emulator. It accepts FTMS-style control commands and
 * reports simulated belt speed, distance and heart rate every 250 ms.
 */
class SimulatedTreadmill(
    scope: CoroutineScope,
    private val onReady: (Treadmill) -> Unit,
    private val onInterrupted: (Treadmill, TreadmillInterruption) -> Unit,
) : Treadmill {
    override val name = "Simulated treadmill"
    override val simulated = true
    override val canControl get() = connected
    override val speedRange = TreadmillRange(50, 2000, 10) // as raw 0.01 km/h units
    /**
     * Raw incline is in tenths, since command() divides by 10, so 0..150 spans 0.0..15.0 in steps
     * of 0.5.
     */
    override val inclineRange = TreadmillRange(0, 150, 5)
    override val status get() = if (connected) "Connected" else "Disconnected"

    override var connected by mutableStateOf(true); private set
    override var data by mutableStateOf(TreadmillData(0.0, 0, 0.0)); private set
    override var speedAt by mutableStateOf<Long?>(null); private set
    /**
     * Shares the speed timestamp, but only once an incline command has set data.incline.
     */
    override val inclineAt get() = speedAt.takeIf { data.incline != null }
    override var stopCount = 0; private set
    override var connectionCount = 1; private set

    // --- Fake-control settings ---
    private var hasControlState = false
    override val hasControl get() = hasControlState
    internal var rejectSpeed = false   // true => speed commands are rejected
    internal var rejectStop = false    // true => stop commands are rejected
    internal var keepMovingOnDisconnect = false
    private var meters = 0.0
    private var speed = 0.0            // km/h the fake belt runs at

    private val tick: Job = scope.launch {
        delay(250) // first update comes one tick after start
        while (true) {
            // Distance keeps growing while disconnected if the belt was kept moving; at 10 km/h
            // each tick adds 10 / 3.6 / 4 ≈ 0.69 m.
            if (moving) meters += speed / 3.6 / 4
            if (connected) {
                speedAt = SystemClock.elapsedRealtime()
                // Distance is truncated to whole meters, and heart rate is a fixed 130 only while
                // moving.
                data = data.copy(if (moving) speed else 0.0, meters.toInt(),
                    heartRate = if (moving) 130 else null)
            }
            delay(250)
        }
    }

    override suspend fun command(command: TreadmillCommand, isCurrent: () -> Boolean): TreadmillCommandResult {
        if (!isCurrent()) return TreadmillCommandResult.CANCELLED
        // Opcode 0 requests control, so it is the only command accepted before hasControl is true.
        if (!connected || (command.opcode != 0 && !hasControl)) return TreadmillCommandResult.UNAVAILABLE
        when (command.opcode) {
            0 -> hasControlState = true
            8 -> if (rejectStop) return TreadmillCommandResult.REJECTED else stopBelt()
            7 -> moving = true
            // Setting speed alone never starts the belt; only opcode 7 sets moving. A raw 1000
            // gives 10.0 km/h.
            2 -> if (rejectSpeed) return TreadmillCommandResult.REJECTED else
                speed = FtmsTreadmill.u16(command.bytes, 1) / 100.0
            // toShort reads the 16-bit value as signed, so negative inclines survive: raw 0xFFF6
            // becomes -10, giving -1.0.
            3 -> data = data.copy(incline = FtmsTreadmill.u16(command.bytes, 1).toShort() / 10.0)
        }
        return TreadmillCommandResult.CONFIRMED
    }

    internal var moving = false; private set
    internal fun stopBelt() { moving = false; stopCount++; data = data.copy(speed = 0.0)
        onInterrupted(this, TreadmillInterruption.BELT_STOPPED) }
    internal fun dropConnection() { disconnect(keepMovingOnDisconnect); onInterrupted(this, TreadmillInterruption.DISCONNECTED) }
    private fun disconnect(keepMoving: Boolean = false) { connected = false; if (!keepMoving) { moving = false; speed = 0.0 }; hasControlState = false
        speedAt = null
        data = TreadmillData() }
    /**
     * Control is not restored here, so opcode 0 must be sent again before other commands succeed.
     */
    internal fun reconnect() { connected = true; connectionCount++; onReady(this) }
    override fun close() { tick.cancel(); disconnect() }
}
