package com.torneren.app.plan

/** A session in a plan, with its name and sport; [second] marks a second session. */
data class PlanSession(val name: String, val sport: String, val second: Boolean)
