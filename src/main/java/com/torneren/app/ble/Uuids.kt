package com.torneren.app.ble

import java.util.UUID

// Standard Bluetooth SIG UUIDs used to discover the GATT services we care about.
object Uuids {
    // Standard Bluetooth SIG short UUIDs are expanded against this base.
    private fun shortUuid(value: String): UUID =
        UUID.fromString("0000$value-0000-1000-8000-00805f9b34fb")

    /**
     * Heart Rate service. "180d" expands to 0000180d-0000-1000-8000-00805f9b34fb.
     */
    val HR_SERVICE: UUID = shortUuid("180d")
    val HR_MEASUREMENT: UUID = shortUuid("2a37")

    /**
     * Cycling Power service and its measurement characteristic.
     */
    val POWER_SERVICE: UUID = shortUuid("1818")
    val POWER_MEASUREMENT: UUID = shortUuid("2a63")

    /**
     * Fitness Machine service. Bike and treadmill data are notified under it.
     */
    val FTMS_SERVICE: UUID = shortUuid("1826")
    val INDOOR_BIKE_DATA: UUID = shortUuid("2ad2")
    val TREADMILL_DATA: UUID = shortUuid("2acd")

    // Fitness Machine feature and supported-range characteristics.
    val FTMS_FEATURE: UUID = shortUuid("2acc")
    val FTMS_SPEED_RANGE: UUID = shortUuid("2ad4")
    val FTMS_INCLINE_RANGE: UUID = shortUuid("2ad5")

    //   Machine Status 2ADA
    //   Control Point  2AD9
    val FTMS_STATUS: UUID = shortUuid("2ada")
    /**
     * Control Point responses arrive as indications, so its CCCD must enable them.
     */
    val FTMS_CONTROL_POINT: UUID = shortUuid("2ad9")

    // Client Characteristic Configuration Descriptor (notify/indicate enable).
    val CCCD: UUID = shortUuid("2902")

    // Wahoo vendor control characteristic; not standard FTMS.
    val WAHOO_CONTROL: UUID = UUID.fromString("a026e005-0a7d-4ab3-97fa-f1500f9feb8b")
}
