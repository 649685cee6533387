package com.torneren.app.net

/** A server error that keeps its status code. */
class ServerError(message: String, val code: Int) : IllegalStateException(message)
