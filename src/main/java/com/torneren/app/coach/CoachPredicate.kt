package com.torneren.app.coach

import org.json.JSONObject

// Default item filter that matches nothing.
internal val rejectAllItems: suspend (JSONObject) -> Boolean = { false }
