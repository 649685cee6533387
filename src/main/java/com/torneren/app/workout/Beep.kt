package com.torneren.app.workout

/**
 * Interval cue kinds:
 *  - [SHORT]  countdown tick in the last seconds before a level change.
 *  - [LONG]   the start of a segment that changes level (a different % FTP, or in/out of a rest).
 */
enum class Beep { SHORT, LONG }
