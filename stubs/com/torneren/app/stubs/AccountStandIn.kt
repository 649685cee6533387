package com.torneren.app.stubs

import java.security.MessageDigest
import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the account server (accounts.example): sign-in through a browser page or a Google
 * ID token, sessions, sync documents with versions, items with a cursor and pages, coach memory
 * changes with undo, races with version conflicts, the coach's streamed reply and proposals, AI connections,
 * calendar links and reports; also the events endpoint (events.example) and the AI connector's
 * sign-up (mcp-connector.example) that adds a connection. State lives in memory, per e-mail.
 */
class AccountStandIn {
    class Account(val email: String) {
        /** Sync documents by name: {updated, data}. */
        val docs = HashMap<String, JSONObject>()
        /** Items by "kind:id": {kind, id, updated, deleted, data, seq}. */
        val items = LinkedHashMap<String, JSONObject>()
        val changes = ArrayList<JSONObject>()
        val connections = LinkedHashMap<String, JSONObject>()
        var calendar: String? = null
        var coachLeft = 20
        var coachDay = ""
        /** The Strava athlete this account is connected to, and the grant the worker keeps. */
        var athlete: String? = null
        var stravaRefresh: String? = null
    }

    private val accounts = HashMap<String, Account>()
    private val tokens = HashMap<String, String>()
    private val grants = HashMap<String, Pair<String, String>>()
    private var seq = 0L
    private var lastVersion = 0L
    private var nextChange = 1L

    /** Events received at events.example, each with the e-mail of the token it came with. */
    val events = ArrayList<JSONObject>()
    /** Reports received, {kind, text, email, id}. */
    val reports = ArrayList<JSONObject>()

    @Synchronized
    fun account(token: String): Account? = tokens[token]?.let { accounts[it] }

    @Synchronized
    fun nextSeq() = ++seq

    @Synchronized
    fun version(): Long = maxOf(System.currentTimeMillis(), lastVersion + 1).also { lastVersion = it }

    @Synchronized
    fun serve(host: String, r: StubRequest): StubReply? {
        if (host == "events.example") return if (r.method == "POST" && r.path == "/events") events(r) else null
        if (host == "mcp-connector.example") return if (r.method == "POST" && r.path == "/mcp") connector(r) else null
        when ("${r.method} ${r.path}") {
            "GET /auth/google/start" -> return startPage(r.query)
            "GET /auth/google/config" -> return StubReply(200, JSONObject().put("clientId", CLIENT_ID))
            "POST /auth/google/token" -> return idToken(r.json().getString("idToken"))
            "POST /auth/google/finish" -> return finish(r.json())
            "POST /auth/logout" -> { tokens.remove(r.token); return StubReply(200, JSONObject()) }
        }
        val a = account(r.token) ?: return StubReply.error(401, "You were signed out – sign in again")
        return when ("${r.method} ${r.path}") {
            "DELETE /account" -> {
                accounts.remove(a.email)
                tokens.values.removeAll { it == a.email }
                StubReply(200, JSONObject())
            }
            "GET /sync" -> StubReply(200, JSONObject().put("docs", docs(a)))
            "PUT /sync" -> StubReply(200, JSONObject().put("docs", push(a, r.json().getJSONObject("docs"))))
            "POST /items" -> StubReply(200, items(a, r.json()))
            "GET /coach/changes" -> StubReply(200, changes(a, r.query["before"]?.toLong()))
            "POST /coach/change" -> change(a, r.json())
            "POST /coach" -> coach(a, r.json())
            "GET /connections" -> StubReply(200, JSONObject().put("connections", JSONArray(a.connections.values)))
            "POST /calendar", "DELETE /calendar" -> {
                if (a.calendar == null || r.method == "DELETE") a.calendar = UUID.randomUUID().toString()
                val lang = if (r.query["lang"] == "pl") "?lang=pl" else ""
                StubReply(200, JSONObject().put("url", "https://accounts.example/calendar/${a.calendar}.ics$lang"))
            }
            "POST /reports" -> {
                val id = (reports.size + 1001).toString()
                reports.add(r.json().put("email", a.email).put("id", id))
                StubReply(200, JSONObject().put("id", id))
            }
            else -> if (r.method == "DELETE" && r.path.startsWith("/connections/")) {
                a.connections.remove(r.path.removePrefix("/connections/"))
                StubReply(200, JSONObject())
            } else null
        }
    }

    /** The browser page: asks for the e-mail, then sends the browser back to the app with a grant. */
    private fun startPage(q: Map<String, String>): StubReply {
        val challenge = q["challenge"] ?: return StubReply.error(400, "Missing challenge")
        if (q["cancel"] != null) return StubReply.redirect("torneren://signin?error=cancelled")
        val email = q["email"] ?: return StubReply(200, html = """<html><body><form method="get">
            <input type="hidden" name="challenge" value="$challenge"><input type="hidden" name="return" value="${q["return"]}">
            <input name="email" type="email"><button>Continue</button><button name="cancel" value="1">Cancel</button>
            </form></body></html>""")
        if (!email.contains('@')) return StubReply.redirect("torneren://signin?error=email")
        val grant = UUID.randomUUID().toString()
        grants[grant] = challenge to email.lowercase()
        return StubReply.redirect("torneren://signin?grant=$grant")
    }

    /** The grant is finished once, with the verifier whose SHA-256 is the page's challenge. */
    private fun finish(body: JSONObject): StubReply {
        val (challenge, email) = grants.remove(body.getString("grant"))
            ?: return StubReply.error(400, "Sign-in has expired – try again")
        val hash = MessageDigest.getInstance("SHA-256").digest(body.getString("verifier").toByteArray())
        if (Base64.getUrlEncoder().withoutPadding().encodeToString(hash) != challenge) {
            return StubReply.error(400, "Sign-in has expired – try again")
        }
        return session(email)
    }

    /** A Google ID token is a JWT; its claims name the e-mail and the client it was made for. */
    private fun idToken(idToken: String): StubReply {
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(idToken.split('.')[1])))
        if (claims.optString("aud") != CLIENT_ID || !claims.optBoolean("email_verified")) {
            return StubReply.error(400, "Google did not confirm an e-mail address for this account")
        }
        return session(claims.getString("email").lowercase())
    }

    private fun session(email: String): StubReply {
        accounts.getOrPut(email) { Account(email) }
        val token = UUID.randomUUID().toString()
        tokens[token] = email
        return StubReply(200, JSONObject().put("token", token).put("email", email))
    }

    private fun docs(a: Account) = JSONObject().apply { a.docs.forEach { (name, doc) -> put(name, doc) } }

    private fun doc(a: Account, name: String, data: JSONObject, updated: Long = version()) =
        JSONObject().put("updated", updated).put("data", data).also { a.docs[name] = it }

    /** Applies what a device pushes; the newer version of a document wins. */
    private fun push(a: Account, push: JSONObject): JSONObject {
        push.optJSONObject("profile")?.let { p ->
            // A patch changes only the fields it names.
            val data = JSONObject((a.docs["profile"]?.getJSONObject("data") ?: JSONObject()).toString())
            val patch = p.getJSONObject("data")
            patch.keys().forEach { data.put(it, patch.get(it)) }
            doc(a, "profile", data)
        }
        push.optJSONObject("plans")?.let { p ->
            val stored = a.docs["plans"]
            val updated = p.getLong("updated")
            if (stored == null || p.optLong("base") == stored.getLong("updated") || updated > stored.getLong("updated")) {
                doc(a, "plans", p.getJSONObject("data"), updated)
            }
        }
        for (name in listOf("runProfile", "notes")) push.optJSONObject(name)?.let { p ->
            val stored = a.docs[name]
            if (stored == null || p.getLong("updated") > stored.getLong("updated")) {
                // Pushed notes carry only the text; their sections stay.
                val data = if (name == "notes") JSONObject((stored?.getJSONObject("data") ?: JSONObject()).toString())
                    .put("text", p.getJSONObject("data").optString("text")) else p.getJSONObject("data")
                doc(a, name, data, p.getLong("updated"))
            }
        }
        return docs(a)
    }

    /** Takes the pushed items, then answers one page of the items changed since the cursor. */
    private fun items(a: Account, body: JSONObject): JSONObject {
        val incoming = body.optJSONArray("items") ?: JSONArray()
        for (i in 0 until incoming.length()) {
            val item = incoming.getJSONObject(i)
            val key = item.getString("kind") + ":" + item.getString("id")
            // An older copy of an item never replaces a newer one.
            if ((a.items[key]?.optLong("updated") ?: 0L) > item.optLong("updated")) continue
            a.items.remove(key)
            a.items[key] = JSONObject(item.toString()).put("seq", nextSeq()).apply { remove("effortsOnly") }
        }
        val since = body.optLong("since")
        val changed = a.items.values.filter {
            it.getLong("seq") > since && (body.optBoolean("runs") || it.getString("kind") != "run")
        }
        val offset = body.optInt("offset")
        val page = changed.drop(offset).take(PAGE)
        return JSONObject().put("cursor", seq).put("more", offset + page.size < changed.size)
            .put("items", JSONArray(page.map { JSONObject(it.toString()).apply { remove("seq") } }))
    }

    /** Adds an item as the account's other services do (Strava rides); returns false when it is known. */
    @Synchronized
    fun addItem(a: Account, item: JSONObject): Boolean {
        val key = item.getString("kind") + ":" + item.getString("id")
        if (key in a.items) return false
        a.items[key] = item.put("seq", nextSeq())
        return true
    }

    /** The coach's changes of the last 30 days, newest first, a page at a time. */
    private fun changes(a: Account, before: Long?): JSONObject {
        val since = System.currentTimeMillis() / 1000 - 30 * 86400
        val listed = a.changes.filter { it.getString("source") == "ai" && it.getLong("created") >= since }
            .filter { before == null || it.getLong("id") < before }.sortedByDescending { it.getLong("id") }
        val page = listed.take(PAGE_CHANGES).map { c ->
            // Only the newest change of a document can be undone.
            val later = a.changes.any { it.getLong("id") > c.getLong("id") && it.getString("doc") == c.getString("doc") && it.isNull("undone") }
            JSONObject().put("id", c.getLong("id")).put("kind", c.getString("kind")).put("detail", c.getJSONArray("detail"))
                .put("created", c.getLong("created")).put("source", c.getString("source"))
                .put("canUndo", c.isNull("undone") && !later).put("undone", c.opt("undone") ?: JSONObject.NULL)
        }
        return JSONObject().put("changes", JSONArray(page))
            .put("nextBefore", if (listed.size > page.size) page.last().getLong("id") else 0)
    }

    private fun change(a: Account, c: JSONObject): StubReply {
        val who = c.optString("who", "rider")
        val now = System.currentTimeMillis()
        fun record(kind: String, doc: String, before: JSONObject?, detail: List<String>) {
            a.changes.add(JSONObject().put("id", nextChange++).put("kind", kind).put("doc", doc)
                .put("before", before ?: JSONObject.NULL).put("detail", JSONArray(detail))
                .put("created", now / 1000).put("source", who).put("undone", JSONObject.NULL))
        }
        val reply = JSONObject().put("changed", true)
        when (c.getString("kind")) {
            "notes" -> {
                val before = a.docs["notes"]
                val data = JSONObject((before?.getJSONObject("data") ?: JSONObject()).toString())
                val section = c.getString("section")
                val sections = data.optJSONObject("sections") ?: JSONObject().also { data.put("sections", it) }
                val marks = data.optJSONObject("aiUpdated") ?: JSONObject().also { data.put("aiUpdated", it) }
                sections.put(section, c.optString("text"))
                if (who == "ai") marks.put(section, now) else marks.remove(section)
                if (c.optBoolean("healthSharingConfirmed")) data.put("healthSharingConfirmed", true)
                record("notes", "notes", before, listOf(section, c.optString("text").lineSequence().first()))
                reply.put("docs", JSONObject().put("notes", doc(a, "notes", data)))
            }
            "profile" -> {
                val before = a.docs["profile"]
                val data = JSONObject((before?.getJSONObject("data") ?: JSONObject()).toString())
                val fields = c.getJSONObject("profile")
                fields.keys().forEach { if (fields.isNull(it)) data.remove(it) else data.put(it, fields.get(it)) }
                if (who == "ai") data.put("coachChangedAt", now)
                record("profile", "profile", before, fields.keys().asSequence().toList())
                reply.put("docs", JSONObject().put("profile", doc(a, "profile", data)))
                    .put("fields", JSONArray(fields.keys().asSequence().toList()))
            }
            "race" -> return race(a, c, who, now, reply, ::record)
            "undo" -> {
                val undone = a.changes.firstOrNull { it.getLong("id") == c.getLong("id") && it.isNull("undone") }
                    ?: return StubReply(200, JSONObject().put("changed", false))
                val name = undone.getString("doc")
                val before = undone.optJSONObject("before")
                undone.put("undone", now / 1000)
                reply.put("docs", JSONObject().put(name, doc(a, name, before?.getJSONObject("data") ?: JSONObject())))
                    .put("event", JSONObject().put("name", "change_undone").put("fields", JSONObject().put("kind", undone.getString("kind"))))
            }
            // Plan edits come from the AI's own proposals, which this stand-in never makes.
            else -> return StubReply(200, JSONObject().put("changed", false))
        }
        return StubReply(200, reply)
    }

    /** A race edit made against an older race list is refused with the current one. */
    private fun race(
        a: Account, c: JSONObject, who: String, now: Long, reply: JSONObject,
        record: (String, String, JSONObject?, List<String>) -> Unit,
    ): StubReply {
        val before = a.docs["races"]
        val races = JSONObject((before?.getJSONObject("data") ?: JSONObject()).toString())
        val edit = c.getJSONObject("edit")
        val id = (if (edit.isNull("id")) "" else edit.getString("id")).ifEmpty { UUID.randomUUID().toString() }
        if (c.optLong("base") != (before?.getLong("updated") ?: 0L)) {
            return StubReply(409, JSONObject().put("error", "The race list changed on another device")
                .put("docs", JSONObject().put("races", before ?: JSONObject().put("updated", 0).put("data", races)))
                .put("race", races.optJSONObject(id) ?: JSONObject.NULL))
        }
        val action = edit.getString("action")
        if (action == "remove") races.remove(id) else {
            val race = JSONObject(edit.getJSONObject("race").toString()).put("id", id)
            if (who == "ai") race.put("coachChangedAt", now)
            races.put(id, race)
            reply.put("event", JSONObject().put("name", "event_added").put("fields", JSONObject()
                .put("sport", race.getString("sport")).put("priority", race.getString("priority")).put("kind", race.getString("kind"))))
        }
        record("race", "races", before, listOf(action, edit.optJSONObject("race")?.optString("name") ?: id))
        return StubReply(200, reply.put("docs", JSONObject().put("races", doc(a, "races", races))))
    }

    /** The coach's reply and the proposal asked for, worked out from the request; the reply streams word by word. */
    private fun coach(a: Account, body: JSONObject): StubReply {
        val today = LocalDate.now().toString()
        if (a.coachDay != today) { a.coachDay = today; a.coachLeft = 20 }
        if (a.coachLeft == 0) return StubReply(200, lines = listOf(JSONObject().put("error", "No coach messages left today")))
        a.coachLeft--
        val messages = body.getJSONArray("messages")
        val asked = (messages.length() - 1 downTo 0).map { messages.getJSONObject(it) }
            .firstOrNull { it.optString("role") == "user" }?.optString("text").orEmpty()
        val context = body.optJSONObject("context") ?: JSONObject()
        val ftp = context.optJSONObject("profile")?.optInt("ftp")
        val plan = context.optJSONObject("activePlan")?.optString("name")
        val reply = buildString {
            append("You asked: “").append(asked).append("”.")
            if (ftp != null && ftp > 0) append(" Your FTP is ").append(ftp).append(" W.")
            append(if (plan.isNullOrEmpty()) " You have no active plan." else " You are on “$plan”.")
        }
        val words = reply.split(" ")
        val lines = words.mapIndexed { i, w -> JSONObject().put("t", if (i == 0) w else " $w") } +
            JSONObject().put("reply", reply).put("proposal", proposal(asked, context) ?: JSONObject.NULL)
                .put("left", a.coachLeft).put("refused", false).put("scope", "training")
        return StubReply(200, lines = lines)
    }

    /**
     * The proposal a question asks for: "weight 68.5" proposes that weight for the profile; a date
     * of the active plan (yyyy-MM-dd) with "rest" or "easier" proposes that change of the day.
     */
    private fun proposal(asked: String, context: JSONObject): JSONObject? {
        Regex("""weight (\d+(?:\.\d+)?)""", RegexOption.IGNORE_CASE).find(asked)?.let {
            return JSONObject().put("kind", "profile").put("title", "Weight")
                .put("profile", JSONObject().put("weightKg", it.groupValues[1].toDouble()))
        }
        val date = Regex("""\d{4}-\d{2}-\d{2}""").find(asked)?.value ?: return null
        val action = listOf("rest", "easier").firstOrNull { asked.contains(it, ignoreCase = true) } ?: return null
        val days = context.optJSONObject("activePlan")?.optJSONArray("days") ?: return null
        if ((0 until days.length()).none { days.getJSONObject(it).optString("date") == date }) return null
        return JSONObject().put("kind", "changes").put("title", "${action.replaceFirstChar(Char::uppercase)} on $date")
            .put("changes", JSONArray().put(JSONObject().put("date", date).put("action", action)))
    }

    /** Usage events, kept with the account their token belongs to. */
    private fun events(r: StubRequest): StubReply {
        val a = account(r.token) ?: return StubReply.error(401, "Unknown token")
        val list = r.json().optJSONArray("events") ?: return StubReply.error(400, "No events")
        for (i in 0 until list.length()) events.add(list.getJSONObject(i).put("email", a.email))
        return StubReply(200, JSONObject())
    }

    /** The AI app signs up at the connector with the rider's account; it becomes a connection. */
    private fun connector(r: StubRequest): StubReply {
        val a = account(r.token) ?: return StubReply.error(401, "Unknown token")
        val id = UUID.randomUUID().toString()
        val now = System.currentTimeMillis() / 1000
        a.connections[id] = JSONObject().put("id", id).put("name", r.json().optString("name", "AI app"))
            .put("created", now).put("lastUsed", now)
        return StubReply(200, JSONObject().put("id", id))
    }

    companion object {
        const val CLIENT_ID = "torneren-stand-in.apps.example"
        const val PAGE = 100
        const val PAGE_CHANGES = 20
    }
}
