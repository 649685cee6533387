/*
 * An IllegalStateException that keeps the response status and an optional conflict object.
 */
package com.torneren.app.net

import org.json.JSONObject

class AccountResponseException(
    val status: Int,
    message: String,
    val conflict: JSONObject? = null
) : IllegalStateException(message)
