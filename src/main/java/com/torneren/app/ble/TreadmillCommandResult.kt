/*
 * Outcomes a treadmill command reports, from confirmation through cancellation.
 */
package com.torneren.app.ble

enum class TreadmillCommandResult { CONFIRMED, REJECTED, BUSY, WRITE_FAILED, NO_RESPONSE, UNAVAILABLE, CANCELLED }
