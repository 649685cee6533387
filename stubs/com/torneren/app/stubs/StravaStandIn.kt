/*
 * Requests come in through the synchronized serve, routed by method and path. The authorize page
 * turns a redirect into a one-time code mapped to a grant. Connect swaps that code, or a kept
 * refresh token, for a new refresh token stored on the account and an access token. Uploads and
 * polls need an unexpired access token. A poll turns the stored TCX into an athlete's activity,
 * which sync then copies into the account's items unless one with that stravaId is already there.
 */
package com.torneren.app.stubs

import java.util.UUID
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Stand-in for the worker (torneren-worker.example) and Strava (www.strava.com): Strava's
 * authorization page, which answers the app's redirect with a code; the worker's connect, status,
 * disconnect, ride sync and access tokens for an account; Strava's uploads, which get an id and,
 * once processed, an activity. The athletes' activities and the account's items live in memory.
 */
class StravaStandIn(private val accounts: AccountStandIn) {
    private class Grant(val athlete: String, val scope: String)

    private val codes = HashMap<String, Grant>()
    private val refresh = HashMap<String, Grant>()
    private val access = HashMap<String, Pair<String, Long>>()
    /** Activities by athlete, as Strava keeps them. */
    private val activities = HashMap<String, MutableList<JSONObject>>()
    private val uploads = HashMap<Long, JSONObject>()
    private var nextId = 9000L

    @Synchronized
    fun serve(r: StubRequest): StubReply? {
        when ("${r.method} ${r.path}") {
            "GET /oauth/mobile/authorize" -> return authorize(r.query)
            "POST /api/v3/uploads" -> return upload(r)
        }
        if (r.method == "GET" && r.path.startsWith("/api/v3/uploads/")) return poll(r, r.path.substringAfterLast('/').toLong())
        if (!r.path.startsWith("/strava")) return null
        val a = accounts.account(r.token) ?: return StubReply.error(401, "You were signed out – sign in again")
        return when ("${r.method} ${r.path}") {
            "POST /strava/connect" -> connect(a, r.json())
            "GET /strava" -> StubReply(200, status(a))
            "DELETE /strava" -> {
                a.stravaRefresh?.let { refresh.remove(it) }
                a.athlete = null; a.stravaRefresh = null
                StubReply(200, status(a))
            }
            "POST /strava/sync" -> {
                val athlete = a.athlete ?: return StubReply.error(400, "Connect your Strava account in the Profile tab first")
                // Activities the account already holds (uploaded from the app) are not added again.
                val known = a.items.values.mapNotNull { it.optJSONObject("data")?.optLong("stravaId") }.toSet()
                val added = activities[athlete].orEmpty().filter { it.getLong("id") !in known }
                    .count { accounts.addItem(a, rideItem(a, it)) }
                StubReply(200, JSONObject().put("added", added).put("waited", false))
            }
            "POST /strava/access" -> {
                val athlete = a.athlete ?: return StubReply.error(400, "Connect your Strava account in the Profile tab first")
                StubReply(200, token(athlete))
            }
            else -> null
        }
    }

    private fun status(a: AccountStandIn.Account) =
        JSONObject().put("connected", a.athlete != null).put("broken", false).put("stravaForAi", false)

    /** Strava's page: the athlete signs in and allows what was asked, or less. */
    private fun authorize(q: Map<String, String>): StubReply {
        val back = q["redirect_uri"] ?: return StubReply.error(400, "Missing redirect_uri")
        val athlete = q["athlete"] ?: return StubReply(200, html = """<html><body><form method="get">
            ${q.entries.joinToString("") { (k, v) -> """<input type="hidden" name="$k" value="$v">""" }}
            <input name="athlete"><button>Authorize</button></form></body></html>""")
        val scope = q["allow"] ?: q["scope"].orEmpty()
        val code = UUID.randomUUID().toString()
        codes[code] = Grant(athlete, scope)
        return StubReply.redirect("$back?state=${q["state"]}&code=$code&scope=$scope")
    }

    /** The worker takes the code (or an older refresh token the app held) and keeps the grant. */
    private fun connect(a: AccountStandIn.Account, body: JSONObject): StubReply {
        val grant = (if (body.has("code")) codes.remove(body.getString("code")) else refresh[body.optString("refresh_token")])
            ?: return StubReply.error(400, "Strava did not accept the connection")
        if ("activity:write" !in grant.scope.split(',') && "activity:write" !in body.optString("scope")) {
            return StubReply.error(400, "Strava did not accept the connection")
        }
        val kept = UUID.randomUUID().toString()
        refresh[kept] = grant
        a.athlete = grant.athlete
        a.stravaRefresh = kept
        return StubReply(200, token(grant.athlete))
    }

    private fun token(athlete: String): JSONObject {
        val token = UUID.randomUUID().toString()
        val expires = System.currentTimeMillis() / 1000 + 6 * 3600
        access[token] = athlete to expires
        return JSONObject().put("access_token", token).put("expires_at", expires)
    }

    private fun athlete(r: StubRequest): String? =
        access[r.token]?.takeIf { it.second > System.currentTimeMillis() / 1000 }?.first

    /** An upload gets an id at once; its activity appears once Strava has processed the file. */
    private fun upload(r: StubRequest): StubReply {
        val athlete = athlete(r) ?: return StubReply.error(401, "Authorization Error")
        val form = multipart(r)
        if (form["data_type"] != "tcx") return StubReply.error(400, "data_type must be tcx")
        val tcx = form["file"] ?: return StubReply.error(400, "file is required")
        val id = nextId++
        uploads[id] = JSONObject().put("id", id).put("athlete", athlete).put("name", form["name"])
            .put("sport", form["sport_type"] ?: "Ride").put("tcx", tcx)
        return StubReply(201, uploadStatus(uploads.getValue(id)))
    }

    private fun poll(r: StubRequest, id: Long): StubReply {
        val upload = uploads[id]?.takeIf { it.getString("athlete") == athlete(r) }
            ?: return StubReply.error(404, "Record Not Found")
        // Here the activity is built during the first poll, so that poll already reports it ready
        // or failed. Strava processes uploads in the background, so a client polling the real
        // service may see "still being processed" several times first.
        if (!upload.has("activity_id") && !upload.has("error")) process(upload)
        return StubReply(200, uploadStatus(upload))
    }

    private fun uploadStatus(u: JSONObject) = JSONObject().put("id", u.getLong("id"))
        .put("error", u.opt("error") ?: JSONObject.NULL).put("activity_id", u.opt("activity_id") ?: JSONObject.NULL)
        .put("status", if (u.has("activity_id")) "Your activity is ready." else "Your activity is still being processed.")

    /** Reads the TCX into an activity; a second file with the same start is a duplicate. */
    private fun process(upload: JSONObject) {
        val tcx = upload.getString("tcx")
        fun values(tag: String) = Regex("<$tag>\\s*(?:<Value>)?([0-9.]+)").findAll(tcx).map { it.groupValues[1].toDouble() }.toList()
        val start = Regex("<Id>([^<]+)</Id>").find(tcx)?.groupValues?.get(1)
        val mine = activities.getOrPut(upload.getString("athlete")) { mutableListOf() }
        if (start == null) { upload.put("error", "The file could not be read"); return }
        mine.firstOrNull { it.getString("start") == start }?.let {
            upload.put("error", "duplicate of activity ${it.getLong("id")}"); return
        }
        val watts = values("ns3:Watts")
        val hr = values("HeartRateBpm")
        val activity = JSONObject().put("id", nextId++).put("name", upload.optString("name")).put("start", start)
            .put("sport", upload.getString("sport")).put("seconds", values("TotalTimeSeconds").sum().roundToInt())
            .put("meters", values("DistanceMeters").firstOrNull() ?: 0.0)
            .put("avgPower", watts.average().takeIf { it.isFinite() }?.roundToInt() ?: 0).put("maxPower", watts.maxOrNull()?.roundToInt() ?: 0)
            .put("avgHr", hr.average().takeIf { it.isFinite() }?.roundToInt() ?: JSONObject.NULL)
            .put("maxHr", hr.maxOrNull()?.roundToInt() ?: JSONObject.NULL)
        mine.add(activity)
        upload.put("activity_id", activity.getLong("id"))
    }

    /** A Strava activity as an account item, its load from power against the profile's FTP, else from time. */
    private fun rideItem(a: AccountStandIn.Account, act: JSONObject): JSONObject {
        val seconds = act.getInt("seconds")
        val power = act.getInt("avgPower")
        val ftp = a.docs["profile"]?.getJSONObject("data")?.optInt("ftp") ?: 0
        val tss = if (power > 0 && ftp > 0) seconds / 36.0 * (power.toDouble() / ftp).let { it * it } else seconds / 90.0
        val summary = JSONObject().put("seconds", seconds).put("avgPower", power).put("normalizedPower", power)
            .put("maxPower", act.getInt("maxPower")).put("avgHr", act.get("avgHr")).put("maxHr", act.get("maxHr"))
            .put("avgCadence", JSONObject.NULL).put("kj", (power * seconds / 1000.0).roundToInt())
            .put("tss", tss.roundToInt()).put("distanceKm", act.getDouble("meters") / 1000)
        val run = act.getString("sport") == "Run"
        val data = JSONObject().put("title", act.getString("name"))
            .put("startEpoch", java.time.Instant.parse(act.getString("start")).epochSecond)
            .put("uploaded", true).put("stravaId", act.getLong("id")).put("device", "strava").put("summary", summary)
            .put("source", "strava").put("app", "Strava").put("loadFrom", if (power > 0 && ftp > 0) "power" else "time")
        if (run) data.put("sport", "run")
        return JSONObject().put("kind", if (run) "run" else "ride").put("id", "strava-${act.getLong("id")}")
            .put("updated", System.currentTimeMillis()).put("deleted", false).put("data", data)
    }

    /** The text parts of a multipart/form-data body by name (the file's content included). */
    private fun multipart(r: StubRequest): Map<String, String> {
        val boundary = "--" + r.contentType.substringAfter("boundary=").trim('"')
        return String(r.body).split(boundary).mapNotNull { part ->
            val name = Regex("name=\"([^\"]+)\"").find(part)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        }.toMap()
    }
}
