@file:JvmName("BleTreadmillKt")

package com.torneren.app.ble

import android.bluetooth.BluetoothGatt

/**
 * A null status counts as FAILED. 128 and 254 are treated as BUSY, not as failures.
 */
internal fun treadmillGattWriteResult(status: Int?): TreadmillWriteResult = when (status) {
    BluetoothGatt.GATT_SUCCESS -> TreadmillWriteResult.WRITTEN
    254,
    128 -> TreadmillWriteResult.BUSY
    else -> TreadmillWriteResult.FAILED
}
