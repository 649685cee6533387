/*
 * Lists the run failures, mostly treadmill faults plus a save failure, each paired with a string
 * code. Every treadmill fault's code starts with treadmill_, while the save failure's code starts
 * with run_.
 */
package com.torneren.app.workout

enum class RunProblem(val code: String) {
    DISCONNECTED("treadmill_disconnected"),
    SPEED_REJECTED("treadmill_speed_rejected"),
    COMMAND_REJECTED("treadmill_command_rejected"),
    WRITE_FAILED("treadmill_write_failed"),
    NO_RESPONSE("treadmill_no_response"),
    CONTROL_LOST("treadmill_control_lost"),
    STOP_UNCONFIRMED("treadmill_stop_unconfirmed"),
    BEEP_FAILED("treadmill_beep_failed"),
    INCLINE_UNSAFE("treadmill_incline_unsafe"),
    SAFETY_SERVICE_FAILED("treadmill_safety_service_failed"),
    SAVE_FAILED("run_save_failed"),
}
