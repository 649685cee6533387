/*
 * Two run modes, each paired with a lowercase string code.
 */
package com.torneren.app.workout

enum class RunMode(val code: String) {
    CONTROLLED("controlled"),
    MANUAL("manual"),
}
