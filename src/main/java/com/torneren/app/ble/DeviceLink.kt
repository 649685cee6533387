/*
 * Defines one interface for real and simulated device links, and a shown name that is translated
 * only for the simulated ones.
 */
package com.torneren.app.ble

import com.torneren.app.t

/** BLE 连接抽象：真实设备（[BleLink]）与模拟训练台（[SimulatedTrainer]）共用同一接口。 */
interface DeviceLink {
    val name: String
    val canControl: Boolean
    val status: String
    val connected: Boolean
    val power: Int?
    val cadence: Int?
    val heartRate: Int?
    val speedKmh: Double?
    fun setTargetPower(watts: Int)
    fun release()
    fun close()
}

/** 模拟设备的名称走翻译；真实设备名直接显示。 */
val DeviceLink.shownName: String
    get() = when (this) {
        is SimulatedTrainer, is SimulatedTreadmill -> name.t()
        else -> name
    }
