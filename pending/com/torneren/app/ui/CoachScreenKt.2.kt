package com.torneren.app.ui

import com.torneren.app.AppViewModel
import java.util.concurrent.CancellationException
import org.json.JSONObject

// Loads a page of recent AI changes into the changes card. A non-null [before] appends
// the page to the changes already shown.
internal suspend fun loadChanges(
    model: AppViewModel,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    status: androidx.compose.runtime.MutableState<String?>,
    changes: androidx.compose.runtime.MutableState<List<JSONObject>>,
    nextBefore: androidx.compose.runtime.MutableState<Long?>,
    before: Long? = null,
) {
    busy.value = true
    status.value = "Loading…"
    val session = model.events.captureSession()
    try {
        val r = model.coachChanges(before)
        // A newer session may have started during the request, so a stale reply is dropped rather
        // than overwriting current state.
        if (!model.events.isCurrent(session)) return
        val arr = r.getJSONArray("changes")
        val list = (0 until arr.length()).map { arr.getJSONObject(it) }
        changes.value = if (before != null) changes.value + list else list
        val nb = r.optLong("nextBefore")
        // optLong yields 0 when the key is absent, so zero or less means no further page.
        nextBefore.value = if (nb > 0) nb else null
        status.value = if (changes.value.isEmpty()) "No AI changes in the last 30 days." else null
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not swallowed by the general catch.
        throw e
    } catch (e: Exception) {
        // A load failure is reported and shown in the card instead of propagating.
        if (model.events.isCurrent(session)) {
            model.events.error("coach", e)
            status.value = "Could not load AI changes."
        }
    } finally {
        // Runs on the stale-session return too.
        busy.value = false
    }
}
