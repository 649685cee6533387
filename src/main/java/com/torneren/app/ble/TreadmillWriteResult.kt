package com.torneren.app.ble

/**
 * Outcome of a treadmill control write.
 */
enum class TreadmillWriteResult {
    /**
     * BUSY stays separate from FAILED so callers can handle the two differently.
     */
    WRITTEN,

    BUSY,

    FAILED,
}
