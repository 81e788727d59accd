// Stand-in for the event server, for tests and the local start.
// Serves the calls of tech.belteria.kp.Api from in-memory state built from a JSONObject
// (see stubs/server-data.json): {"events":[..], "athletes":[..], "sessions":[..]}.
// Only the JDK (com.sun.net.httpserver) and org.json are used.
package tech.belteria.kp.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class StubServer(data: JSONObject) {

    private val state = JSONObject(data.toString()) // own copy; callers' object stays untouched
    private val events = state.optJSONArray("events") ?: JSONArray()
    private val athletes = state.optJSONArray("athletes") ?: JSONArray()
    private val sessions = state.optJSONArray("sessions") ?: JSONArray()
    private val punchLog = mutableMapOf<Int, MutableList<JSONObject>>()
    private var nextId = 1

    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String

    init {
        server.createContext("/") { ex -> handle(ex) }
        server.executor = executor
        server.start()
        url = "http://127.0.0.1:${server.address.port}"
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    /** Punches stored for [eventId], oldest first: {"control","card","time"}. */
    @Synchronized
    fun punches(eventId: Int): List<JSONObject> =
        punchLog[eventId].orEmpty().map { JSONObject(it.toString()) }

    /** Stored state of session [id] (copy): id, name, date, password, groups, entries, runs. */
    @Synchronized
    fun session(id: String): JSONObject? = findSession(id)?.let { JSONObject(it.toString()) }

    // ---------------------------------------------------------------- routing

    private fun handle(ex: HttpExchange) {
        try {
            ex.requestBody.use { body ->
                val text = body.readBytes().toString(Charsets.UTF_8)
                val path = ex.requestURI.rawPath.trimEnd('/')
                val seg = path.split('/').drop(1).map { dec(it) }
                val get = ex.requestMethod == "GET"
                val post = ex.requestMethod == "POST"
                val q = params(ex.requestURI.rawQuery)
                val (code, reply) = synchronized(this) {
                    when {
                        get && path == "/api/control/feeds" -> 200 to feeds()
                        get && path == "/api/control/verify" -> 200 to checkEvent(q)
                        post && path == "/api/control/punch" -> 200 to punch(params(text))
                        get && path == "/api/training/sessions" -> 200 to listSessions()
                        post && path == "/api/training/sessions" -> 200 to createSession(params(text))
                        get && path == "/api/training/athlete-by-chip" -> 200 to athlete(q["card"])
                        get && seg.size == 4 && path.startsWith("/api/training/sessions/") ->
                            findSession(seg[3])?.let { 200 to detail(it) }
                                ?: (404 to status("NOTFOUND"))
                        post && seg.size == 5 && seg[4] == "sync" && path.startsWith("/api/training/sessions/") ->
                            200 to sync(seg[3], text)
                        else -> 404 to "Not found"
                    }
                }
                send(ex, code, reply)
            }
        } catch (e: Exception) {
            send(ex, 500, status("ERROR: $e"))
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, code: Int, reply: Any) {
        val json = reply is JSONObject
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type",
            if (json) "application/json; charset=utf-8" else "text/plain; charset=utf-8")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    private fun dec(s: String): String = URLDecoder.decode(s, "UTF-8")

    private fun params(s: String?): Map<String, String> =
        if (s.isNullOrEmpty()) emptyMap()
        else s.split('&').filter { it.isNotEmpty() }.associate {
            val i = it.indexOf('=')
            if (i < 0) dec(it) to "" else dec(it.substring(0, i)) to dec(it.substring(i + 1))
        }

    private fun status(s: String) = JSONObject().put("status", s)

    private fun objects(a: JSONArray): List<JSONObject> = (0 until a.length()).map { a.getJSONObject(it) }

    private fun arr(o: JSONObject, key: String): JSONArray =
        o.optJSONArray(key) ?: JSONArray().also { o.put(key, it) }

    // ---------------------------------------------------------------- control

    private fun feeds(): JSONObject {
        val out = JSONArray()
        objects(events).forEach { e ->
            val ctrls = JSONArray()
            objects(e.optJSONArray("controls") ?: JSONArray()).forEach { c ->
                ctrls.put(JSONObject().put("code", c.opt("code")).put("name", c.optString("name")))
            }
            out.put(JSONObject().put("event_id", e.optInt("event_id")).put("feed", e.optString("feed"))
                .put("competition", e.optString("competition")).put("controls", ctrls))
        }
        return JSONObject().put("feeds", out)
    }

    /** "OK", "BADPWD" or "BADCMP" for the id/pwd in [p]. */
    private fun checkEvent(p: Map<String, String>): String {
        val id = p["id"]?.toIntOrNull() ?: return "BADCMP"
        val e = objects(events).find { it.optInt("event_id") == id } ?: return "BADCMP"
        return if (e.optString("password") == p["pwd"]) "OK" else "BADPWD"
    }

    private fun punch(p: Map<String, String>): String {
        val r = checkEvent(p)
        if (r == "OK") {
            val control = p["control"].orEmpty()
            val card = p["card"].orEmpty()
            punchLog.getOrPut(p.getValue("id").toInt()) { mutableListOf() }.add(JSONObject()
                .put("control", control.toIntOrNull() ?: control)
                .put("card", card.toLongOrNull() ?: card)
                .put("time", p["time"].orEmpty()))
        }
        return r
    }

    // ---------------------------------------------------------------- training

    private fun findSession(id: String): JSONObject? = objects(sessions).find { it.optString("id") == id }

    private fun athlete(card: String?): JSONObject {
        val a = objects(athletes).find { card != null && it.opt("card")?.toString() == card.trim() }
        return if (a == null) JSONObject().put("found", false)
        else JSONObject().put("found", true).put("name", a.optString("name"))
    }

    private fun listSessions(): JSONObject {
        val out = JSONArray()
        objects(sessions).forEach { s ->
            out.put(JSONObject().put("id", s.optString("id")).put("name", s.optString("name"))
                .put("date", s.optString("date")).put("entries_count", arr(s, "entries").length())
                .put("has_password", s.optString("password").isNotEmpty()))
        }
        return JSONObject().put("sessions", out)
    }

    private fun createSession(p: Map<String, String>): JSONObject {
        var id: String
        do { id = "s${nextId++}" } while (findSession(id) != null)
        sessions.put(JSONObject().put("id", id).put("name", p["name"].orEmpty())
            .put("date", p["date"].orEmpty()).put("password", "")
            .put("groups", JSONArray()).put("entries", JSONArray()).put("runs", JSONArray()))
        return JSONObject().put("id", id)
    }

    /** The session as the client reads it: cards as strings, no password. */
    private fun detail(s: JSONObject): JSONObject {
        val entries = JSONArray()
        objects(arr(s, "entries")).forEach { e ->
            entries.put(JSONObject().put("card", e.opt("card")?.toString() ?: "")
                .put("name", e.optString("name")).put("group", e.opt("group") ?: JSONObject.NULL)
                .put("athlete_id", e.opt("athlete_id") ?: JSONObject.NULL))
        }
        val runs = JSONArray()
        objects(arr(s, "runs")).forEach { r ->
            runs.put(JSONObject().put("card", r.opt("card")?.toString() ?: "")
                .put("start_at", r.opt("start_at") ?: JSONObject.NULL)
                .put("finish_at", r.opt("finish_at") ?: JSONObject.NULL))
        }
        return JSONObject().put("id", s.optString("id")).put("name", s.optString("name"))
            .put("date", s.optString("date")).put("groups", JSONArray(arr(s, "groups").toString()))
            .put("entries", entries).put("runs", runs)
    }

    private fun sync(id: String, body: String): JSONObject {
        val s = findSession(id) ?: return status("NOTFOUND")
        val b = try { JSONObject(body) } catch (_: Exception) { return status("BADREQ") }
        val pwd = b.optString("pwd")
        if (s.optString("password").isEmpty()) s.put("password", pwd)
        else if (s.optString("password") != pwd) return status("BADPWD")
        for (key in listOf("groups", "entries", "runs"))
            s.put(key, b.optJSONArray(key) ?: JSONArray())
        return status("OK")
    }
}
