/*
 * One chat message, timestamped at creation; its status, lines and scope stay mutable.
 */
package com.torneren.app.coach

class CoachMessage(val role: String, val text: String, val time: Long = System.currentTimeMillis(), val proposal: CoachProposal? = null, var status: String = "", var lines: List<String>? = null, var scope: String? = null)
