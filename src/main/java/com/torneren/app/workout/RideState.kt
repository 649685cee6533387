/*
 * Names the four ride states; the enum itself enforces no order between them.
 */
package com.torneren.app.workout

enum class RideState { IDLE, RUNNING, PAUSED, FINISHED }
