/*
 * Wraps the server's control and training endpoints as blocking HTTP calls that return parsed
 * lists, a JSON object or the raw reply text. Every public method builds a URL or body from the
 * server base URL and sends it through one of three private helpers. httpGet handles reads,
 * httpPost handles form-encoded writes, and httpPostJson handles the training sync. Passwords,
 * names, dates and times go through enc before entering a query or form body, while event ids,
 * card numbers and session ids are inserted as they are. Each helper opens a fresh connection with
 * 8-second connect and read timeouts and disconnects after reading.
 */
package tech.belteria.kp

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

object Api {

    /**
     * controls is a single display string assembled by fetchFeeds, not a list of control objects.
     */
    data class Feed(val eventId: Int, val feed: String, val competition: String, val controls: String)

    /** GET {server}/api/control/feeds → the listed feeds with their controls. */
    fun fetchFeeds(serverUrl: String): List<Feed> {
        val txt = httpGet("$serverUrl/api/control/feeds")
        val arr = JSONObject(txt).getJSONArray("feeds")
        val out = mutableListOf<Feed>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val ctrls = StringBuilder()
            val ca = o.getJSONArray("controls")
            for (j in 0 until ca.length()) {
                val c = ca.getJSONObject(j)
                // Example: controls [{code "31", name "Bridge"}, {code "32", name "32"}] become
                // "31 Bridge, 32", because a blank name or a name equal to its code is left out.
                if (ctrls.isNotEmpty()) ctrls.append(", ")
                ctrls.append(c.optString("code"))
                val nm = c.optString("name")
                if (nm.isNotBlank() && nm != c.optString("code")) ctrls.append(" ").append(nm)
            }
            // getInt throws when event_id is absent, so one malformed feed aborts the whole list;
            // the text fields fall back to optString defaults instead.
            out.add(Feed(o.getInt("event_id"), o.optString("feed"),
                o.optString("competition"), ctrls.toString()))
        }
        return out
    }

    /** GET {server}/api/control/verify → raw response body. */
    fun verify(serverUrl: String, eventId: Int, pwd: String): String =
        httpGet("$serverUrl/api/control/verify?id=$eventId&pwd=${enc(pwd)}")

    /** POST {server}/api/control/punch → raw response body. */
    fun punch(serverUrl: String, eventId: Int, pwd: String, code: Int, card: Long, time: String): String {
        // Control code and card are numbers and need no encoding; the password and time text are
        // URL-encoded.
        val body = "id=$eventId&pwd=${enc(pwd)}&control=$code&card=$card&time=${enc(time)}"
        return httpPost("$serverUrl/api/control/punch", body)
    }

    // ────────────── Training sessions ──────────────

    data class TrainSession(val id: String, val name: String, val date: String,
                            val entries: Int, val hasPwd: Boolean)

    /** GET /api/training/sessions — the training sessions on this server. */
    fun trainingSessions(serverUrl: String): List<TrainSession> {
        val txt = httpGet("$serverUrl/api/training/sessions")
        val arr = JSONObject(txt).getJSONArray("sessions")
        val out = mutableListOf<TrainSession>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // A session without an id throws and aborts the list, while a missing count gives 0
            // entries and a missing flag gives hasPwd false.
            out.add(TrainSession(o.getString("id"), o.optString("name"), o.optString("date"),
                o.optInt("entries_count"), o.optBoolean("has_password")))
        }
        return out
    }

    /** POST /api/training/sessions → new session id. */
    fun createTrainingSession(serverUrl: String, name: String, date: String): String {
        val body = "name=${enc(name)}&date=${enc(date)}"
        val r = httpPost("$serverUrl/api/training/sessions", body)
        // A reply lacking an id raises no exception here; the caller receives optString's default.
        return JSONObject(r).optString("id")
    }

    /** GET /api/training/sessions/<id> — session detail. */
    fun trainingSession(serverUrl: String, sessionId: String): JSONObject =
        JSONObject(httpGet("$serverUrl/api/training/sessions/$sessionId"))

    /** GET /api/training/athlete-by-chip?card= → name of the registered
     *  athlete, or null when none was found. */
    fun athleteByChip(serverUrl: String, card: Long): String? {
        val o = JSONObject(httpGet(
            "$serverUrl/api/training/athlete-by-chip?card=$card"))
        // A reply with found false or missing yields null, whatever name it carries.
        return if (o.optBoolean("found")) o.optString("name") else null
    }

    /** POST /api/training/sessions/<id>/sync (JSON) → raw response body. */
    fun syncTraining(serverUrl: String, sessionId: String, jsonBody: String): String =
        httpPostJson("$serverUrl/api/training/sessions/$sessionId/sync", jsonBody)

    private fun httpPostJson(urlStr: String, body: String): String {
        val c = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = 8000; readTimeout = 8000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
        val code = c.responseCode
        // As in httpPost, a non-2xx reply is read from the error stream so the server's message
        // reaches the caller; a null error stream gives an empty result.
        val stream = if (code in 200..299) c.inputStream else c.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        c.disconnect()
        return text
    }

    /**
     * URLEncoder applies form encoding (spaces become "+"), which suits both the query strings and
     * the form bodies built here.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    private fun httpGet(urlStr: String): String {
        val c = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"; connectTimeout = 8000; readTimeout = 8000
        }
        // Only the input stream is read, and it throws IOException on a non-2xx status, so GET
        // callers get an exception rather than the error body that the POST helpers return.
        val text = c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        c.disconnect()
        return text
    }

    private fun httpPost(urlStr: String, formBody: String): String {
        val c = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = 8000; readTimeout = 8000
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            outputStream.use { it.write(formBody.toByteArray(Charsets.UTF_8)) }
        }
        // Non-2xx replies carry their body on the error stream — read it
        // from whichever stream is available.
        val code = c.responseCode
        val stream = if (code in 200..299) c.inputStream else c.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        c.disconnect()
        return text
    }
}
