package com.torneren.app.ble

import java.util.UUID

/** One profile per entry, with that role's GATT services. */
enum class Role(val label: String, val key: String, val services: List<UUID>) {
    /**
     * Trainer and treadmill share the FTMS service, so a service alone does not pick the role.
     */
    TRAINER("Trainer", "trainer", listOf(Uuids.FTMS_SERVICE, Uuids.POWER_SERVICE)),
    TREADMILL("Treadmill", "treadmill", listOf(Uuids.FTMS_SERVICE)),
    POWER("Power meter", "power", listOf(Uuids.POWER_SERVICE)),
    HR("Heart rate monitor", "hr", listOf(Uuids.HR_SERVICE)),
}
