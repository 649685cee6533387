package com.torneren.app.ble

/** BLE 连接抽象：真实设备（[BleLink]）与模拟训练台（[SimulatedTrainer]）共用同一接口。 */
interface DeviceLink {
    val name: String
    val canControl: Boolean
    val status: String
    /**
     * BleManager ignores readings from a link while this is false.
     */
    val connected: Boolean
    val power: Int?
    val cadence: Int?
    val heartRate: Int?
    val speedKmh: Double?
    fun setTargetPower(watts: Int)
    fun release()
    fun close()
}
