/*
 * Five phases a run can be in, declared from ready to finished.
 */
package com.torneren.app.workout

enum class RunState { READY, COUNTDOWN, RUNNING, PAUSED, FINISHED }
