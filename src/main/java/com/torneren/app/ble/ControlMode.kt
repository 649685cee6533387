/*
 * Enumerates three control modes: NONE, FTMS and WAHOO.
 */
package com.torneren.app.ble

enum class ControlMode { NONE, FTMS, WAHOO }
