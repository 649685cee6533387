/*
 * Bundles a proposal's kind and title with a nullable plan, a list of changes and optional extras
 * such as JSON profile, edit and previews.
 */
package com.torneren.app.coach

import com.torneren.app.plan.Race

import org.json.JSONObject

/**
 * plan and changes have no defaults, so every caller must pass them, even as null or empty.
 */
data class CoachProposal(
    val kind: String,
    val title: String,
    val plan: CoachPlan?,
    val changes: List<CoachChange>,
    val notes: String? = null,
    val section: String? = null,
    val profile: JSONObject? = null,
    val base: Long? = null,
    val edit: JSONObject? = null,
    val revision: String? = null,
    val preview: List<String> = emptyList(),
    val racePreview: Race? = null,
)
