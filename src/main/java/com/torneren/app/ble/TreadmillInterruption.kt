package com.torneren.app.ble

/**
 * Why a live treadmill workout was interrupted.
 */
enum class TreadmillInterruption {
    /**
     * Being one enum value, only one cause is recorded per interruption.
     */
    BELT_STOPPED,

    CONTROL_LOST,

    DISCONNECTED,
}
