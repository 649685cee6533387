package com.torneren.app.plan

/**
 * One week: seven days with at most two workout slots per day. [days] is the top slot,
 * [days2] the second one; [daySports] holds the sport of the top slot (null = ride).
 */
class PlanWeek(
    var label: String = "",
    val days: Array<String?> = arrayOfNulls(7),
    val daySports: Array<String?> = arrayOfNulls(7),   // top slot: null = ride, "run"
    val days2: Array<String?> = arrayOfNulls(7),       // optional second slot
    /** A break week flagged by the coach. */
    val coachBreak: Boolean = false,
) {
    /**
     * A missing sport means ride.
     */
    fun sport(day: Int): String = daySports[day] ?: "ride"

    /** A day's second slot sport: the other one of ride and run. */
    fun secondSport(day: Int): String = if (sport(day) == "run") "ride" else "run"

    /** Number of filled slots in the week. */
    fun sessions(): Int = days.count { it != null } + days2.count { it != null }

    /**
     * Resetting daySports as well makes an emptied day default to ride.
     */
    fun clear(day: Int) {
        days[day] = null; days2[day] = null; daySports[day] = null
    }

    /** Puts a ride in the top slot, dropping the second slot if the top slot was a run. */
    fun setRide(day: Int, name: String) {
        // A run top slot pairs with a ride second slot. Once the top becomes a ride, that id would
        // be read as a run, so it is dropped.
        if (sport(day) == "run") days2[day] = null
        days[day] = name
        daySports[day] = null   // top slot ride
    }

    /** Puts a run in the top slot, dropping the second slot if the top slot was not a run. */
    fun setRun(day: Int, id: String) {
        // A ride top slot pairs with a run second slot. Once the top becomes a run, that id would
        // be read as a ride, so it is dropped.
        if (sport(day) != "run") days2[day] = null
        days[day] = id
        daySports[day] = "run"
    }

    companion object {
        /** Exchanges two week-day cells: both slots and the top slot's sport. */
        fun swap(a: PlanWeek, dayA: Int, b: PlanWeek, dayB: Int) {
            // Every value is read before any is written, so swapping within one week works.
            val d0 = a.days[dayA]; val s0 = a.daySports[dayA]; val d20 = a.days2[dayA]
            val d1 = b.days[dayB]; val s1 = b.daySports[dayB]; val d21 = b.days2[dayB]
            a.days[dayA] = d1; a.daySports[dayA] = s1; a.days2[dayA] = d21
            b.days[dayB] = d0; b.daySports[dayB] = s0; b.days2[dayB] = d20
        }
    }
}
