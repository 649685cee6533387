package com.torneren.app.plan

/** Running goals; [eventName] defaults to [wireName]. */
enum class RunGoal(val wireName: String, val eventName: String = wireName) {
    /**
     * Only K5 and K10 have an eventName that differs from wireName.
     */
    FITNESS("fitness"), K5("k5", "5k"), K10("k10", "10k"), HALF("half"),
    MARATHON("marathon"), DUATHLON("duathlon"), TRIATHLON("triathlon"),
}
