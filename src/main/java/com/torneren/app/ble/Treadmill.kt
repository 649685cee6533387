package com.torneren.app.ble

/** Device-agnostic treadmill operations (speed control, start/stop, status). */
interface Treadmill : DeviceLink {
    val speedRange: TreadmillRange?
    /** Treadmills with no incline hardware leave this null; absence means no incline commands. */
    val inclineRange: TreadmillRange?
    val data: TreadmillData
    val hasControl: Boolean
    val stopCount: Int
    val connectionCount: Int

    suspend fun command(command: TreadmillCommand, isCurrent: () -> Boolean = { true }): TreadmillCommandResult
    val speedAt: Long?
    val inclineAt: Long?

    /** True when an incline range is known. */
    val supportsInclineTarget get() = inclineRange != null
    val canStop get() = canControl
    suspend fun prepareStop(): TreadmillCommandResult =
        if (canStop) TreadmillCommandResult.CONFIRMED else TreadmillCommandResult.UNAVAILABLE
    val simulated: Boolean get() = false
    val address: String? get() = null

    override val power: Int? get() = null
    override val cadence: Int? get() = null
    override val speedKmh: Double? get() = data.speed
    override val heartRate: Int? get() = data.heartRate
    override fun setTargetPower(watts: Int) = Unit
    override fun release() = Unit
}
