/*
 * Holds one scan result: the device, its shown name and signal strength.
 */
package com.torneren.app.ble

import android.bluetooth.BluetoothDevice

class FoundDevice(val device: BluetoothDevice, val name: String, val rssi: Int)
