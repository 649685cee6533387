package com.torneren.app.plan

/**
 * A piece of advice identified by [key], with a button that runs [apply].
 */
data class Advice(
    val key: String,
    val title: String,
    val text: String,
    val button: String,
    val apply: () -> Unit,
)
