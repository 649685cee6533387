@file:JvmName("DeviceLinkKt")

package com.torneren.app.ble

import com.torneren.app.t

/** 模拟设备的名称走翻译；真实设备名直接显示。 */
val DeviceLink.shownName: String
    get() = when (this) {
        is SimulatedTrainer, is SimulatedTreadmill -> name.t()
        else -> name
    }
