package com.torneren.app.net

/** One AI connection, known by its id. */
data class AiConnection(
    val id: String,
    val name: String,
    val created: Long,
    val lastUsed: Long
)
