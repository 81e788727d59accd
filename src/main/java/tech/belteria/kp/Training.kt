/*
 * Keeps an offline training log of groups with optional distances, a roster that maps card numbers
 * to athletes, and one start/finish run per card, all in Compose snapshot state so the UI
 * recomposes on change. init points at the JSON cache and loads it. The editing methods run on the
 * main thread through post, set dirty and rewrite the whole file. record instead runs on the
 * caller's thread. sync sends the full state through Api.syncTraining, loadFromServer replaces
 * everything with a pulled snapshot, and mergeFromServer upserts groups and roster but leaves runs
 * alone.
 */
package tech.belteria.kp

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * Офлайн-журнал тренування: довідники груп/учнів і журнал старт/фініш.
 * Стан тримається у Compose-стані, кешується у локальному JSON-файлі [file]
 * і досилається на сервер через [sync]. Мітки часу ds — у десятих секунди.
 */
object Training {

    /**
     * The name is the group's key in every lookup; a null distanceM means no distance is set.
     */
    data class Group(val name: String, val distanceM: Int?)

    /**
     * groupName links to a Group only by its name string, and removeGroup sets it to null.
     */
    data class Entry(
        val card: Long,
        val name: String,
        val groupName: String?,
        val athleteId: String?,
    )

    /**
     * startDs and finishDs are times of day in tenths of a second; finishDs stays null until the
     * finish tap.
     */
    data class Run(val card: Long, val startDs: Int, val finishDs: Int?)

    /** Тривалість доби в десятих секунди. */
    const val DAY_DS = 864000

    /**
     * List order matters because sync sends each group's index as sort_order.
     */
    val groups = mutableStateListOf<Group>()
    val roster = mutableStateMapOf<Long, Entry>()
    val runs = mutableStateMapOf<Long, Run>()

    /**
     * Set by every local edit and saved in the file, so an unsynced state survives a restart. It
     * is cleared by loadFromServer, clearAll, or an OK sync with no edits in between.
     */
    var dirty by mutableStateOf(false)
    /**
     * Local HH:mm time of the last OK sync, reset to an empty string by clearAll.
     */
    var lastSync by mutableStateOf("")
    var status by mutableStateOf("")
    /**
     * Holds the last non-OK status from sync, cleared on OK.
     */
    var syncError by mutableStateOf("")

    /**
     * Stays null until init, and until then loadLocal and saveLocal do nothing.
     */
    private var file: File? = null
    private val main = Handler(Looper.getMainLooper())

    /**
     * Runs inline when already on the main looper, otherwise enqueues, so a background caller
     * returns before the change is applied.
     */
    private fun post(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }

    fun init(ctx: Context) {
        file = File(ctx.filesDir, "training.json")
        loadLocal()
    }

    // --- довідники -----------------------------------------------------------

    fun putGroup(name: String, distanceM: Int?) = post {
        // Upserts by name: an existing group keeps its list position and only its distance
        // changes.
        val i = groups.indexOfFirst { it.name == name }
        if (i >= 0) groups[i] = groups[i].copy(distanceM = distanceM)
        else groups.add(Group(name, distanceM))
        dirty = true; saveLocal()
    }

    fun removeGroup(name: String) = post {
        groups.removeAll { it.name == name }
        // Учні без групи лишаються у ростері (group=null).
        roster.keys.toList().forEach { k ->
            val e = roster[k]
            if (e != null && e.groupName == name) roster[k] = e.copy(groupName = null)
        }
        dirty = true; saveLocal()
    }

    fun putEntry(e: Entry) = post {
        // A second putEntry with the same card replaces the earlier entry.
        roster[e.card] = e
        dirty = true; saveLocal()
    }

    fun removeEntry(card: Long) = post {
        roster.remove(card)
        dirty = true; saveLocal()
    }

    /** Дистанція учня = дистанція його групи (null → без дистанції). */
    fun distanceOf(e: Entry?): Int? = e?.groupName?.let { g -> groups.find { it.name == g }?.distanceM }

    // --- журнал старт/фініш --------------------------------------------------

    /** Старт/фініш [card] у мітці [ds]. Перший тап після скидання = СТАРТ, другий
     *  = ФІНІШ. Уже на фініші або тап у мітці старту → "повтор", без змін. Повертає
     *  мітку результату ("старт"/"фініш"/"повтор"). */
    fun record(card: Long, ds: Int): String {
        // Example: a first tap at 100 gives "старт", a tap at 100 again gives "повтор", a tap at
        // 350 gives "фініш", and any later tap gives "повтор" until resetRun.
        val cur = runs[card]
        val res: String
        if (cur == null) {
            runs[card] = Run(card, ds, null)
            res = "старт"
        } else if (cur.finishDs == null && ds != cur.startDs) {
            runs[card] = cur.copy(finishDs = ds)
            res = "фініш"
        } else {
            return "повтор"
        }
        dirty = true; saveLocal()
        return res
    }

    fun resetRun(card: Long) = post {
        runs.remove(card)
        dirty = true; saveLocal()
    }

    /** Прогін у десятих секунди (null = не в дорозі/без фінішу): finish − start,
     *  з урахуванням переходу через північ (модуль доби). */
    fun elapsedDs(r: Run?): Int? = r?.finishDs?.let { f ->
        var d = f - r.startDs
        // Example: start 863900 and finish 100 give −863800, plus 864000 = 200, so 20 s across
        // midnight. A run longer than a day cannot be told apart.
        if (d < 0) d += DAY_DS
        d
    }

    // --- серверний стан (pull) / скидання ------------------------------------

    fun loadFromServer(obj: JSONObject) = post {
        // The state is cleared first so the pulled snapshot fully replaces it. Groups with blank
        // names, cards that do not parse as Long, and runs without start_at are skipped.
        groups.clear(); roster.clear(); runs.clear()
        obj.optJSONArray("groups")?.let { ja ->
            for (i in 0 until ja.length()) {
                val o = ja.getJSONObject(i)
                val n = o.optString("name")
                if (n.isNotBlank()) groups.add(Group(n, if (o.isNull("distance_m")) null else o.optInt("distance_m")))
            }
        }
        obj.optJSONArray("entries")?.let { ja ->
            for (i in 0 until ja.length()) {
                val o = ja.getJSONObject(i)
                // The card is read with optString and then parsed, so both numeric and string card
                // values are accepted.
                val card = o.optString("card").toLongOrNull() ?: continue
                roster[card] = Entry(
                    card,
                    o.optString("name"),
                    if (o.isNull("group")) null else o.optString("group").ifBlank { null },
                    if (o.isNull("athlete_id")) null else o.optString("athlete_id"),
                )
            }
        }
        obj.optJSONArray("runs")?.let { ja ->
            for (i in 0 until ja.length()) {
                val o = ja.getJSONObject(i)
                val card = o.optString("card").toLongOrNull() ?: continue
                if (o.isNull("start_at")) continue
                runs[card] = Run(card, o.optInt("start_at"),
                    if (o.isNull("finish_at")) null else o.optInt("finish_at"))
            }
        }
        // The local state now matches the server, so nothing is pending.
        dirty = false
        saveLocal()
    }

    /**
     * Does not clear anything and does not touch runs or dirty, so local runs and roster cards
     * missing from the server are kept.
     */
    fun mergeFromServer(obj: JSONObject) = post {
        obj.optJSONArray("groups")?.let { ja ->
            for (i in 0 until ja.length()) {
                val o = ja.getJSONObject(i)
                val n = o.optString("name"); if (n.isBlank()) continue
                val d = if (o.isNull("distance_m")) null else o.optInt("distance_m")
                val idx = groups.indexOfFirst { it.name == n }
                if (idx >= 0) groups[idx] = Group(n, d) else groups.add(Group(n, d))
            }
        }
        obj.optJSONArray("entries")?.let { ja ->
            for (i in 0 until ja.length()) {
                val o = ja.getJSONObject(i)
                val card = o.optString("card").toLongOrNull() ?: continue
                val grp = if (o.isNull("group")) null else o.optString("group").ifBlank { null }
                val athId = if (o.isNull("athlete_id")) null else o.optString("athlete_id")
                // Replaces the entry as a whole, but a blank server name falls back to the name
                // already held locally.
                roster[card] = Entry(card, o.optString("name").ifBlank { roster[card]?.name.orEmpty() }, grp, athId)
            }
        }
        saveLocal()
    }

    // --- sync ----------------------------------------------------------------

    fun sync(serverUrl: String, sessionId: String, pwd: String): String {
        // Copies of the state taken before the body is built, compared after the reply to detect
        // edits made during the request.
        val sent = Triple(groups.toList(), roster.toMap(), runs.toMap())
        val g = JSONArray()
        groups.forEachIndexed { i, gr ->
            g.put(JSONObject().put("name", gr.name)
                .put("distance_m", gr.distanceM ?: JSONObject.NULL).put("sort_order", i))
        }
        val en = JSONArray()
        roster.values.forEach { e ->
            en.put(JSONObject().put("card", e.card).put("name", e.name)
                .put("group", e.groupName ?: JSONObject.NULL)
                .put("athlete_id", e.athleteId ?: JSONObject.NULL))
        }
        val rn = JSONArray()
        runs.values.forEach { r ->
            rn.put(JSONObject().put("card", r.card).put("start_at", r.startDs)
                .put("finish_at", r.finishDs ?: JSONObject.NULL)
                .put("elapsed_ds", elapsedDs(r) ?: JSONObject.NULL))
        }
        val body = JSONObject()
            .put("pwd", pwd).put("groups", g).put("entries", en).put("runs", rn).toString()
        val resp = Api.syncTraining(serverUrl, sessionId, body)
        // A response that is not JSON, or has a blank status, counts as "ERR". Only "OK" clears
        // dirty, and only if nothing changed since the request was built.
        val st = runCatching { JSONObject(resp).optString("status") }.getOrDefault("ERR")
            .ifBlank { "ERR" }
        // Example: if a finish was recorded while the request was in flight, the comparison fails
        // and dirty stays true for the next sync.
        post {
            if (st == "OK") {
                syncError = ""
                if (sent == Triple(groups.toList(), roster.toMap(), runs.toMap())) dirty = false
                lastSync = nowClock()
            } else syncError = st
        }
        return st
    }

    /** Порожній ЛОКАЛЬНИЙ стан (журнал на сервері не чіпаємо). */
    fun clearAll() = post {
        groups.clear(); roster.clear(); runs.clear()
        dirty = false; lastSync = ""
        saveLocal()
    }

    private fun nowClock(): String {
        val c = Calendar.getInstance()
        return "%02d:%02d".format(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
    }

    // --- персистентність -----------------------------------------------------

    private fun loadLocal() {
        // Without init or without a file, the in-memory state is left unchanged.
        val f = file ?: return
        if (!f.exists()) return
        try {
            val j = JSONObject(f.readText())
            // Clearing happens only after the whole text has parsed as JSON.
            groups.clear(); roster.clear(); runs.clear()
            j.optJSONArray("groups")?.let { ja ->
                for (i in 0 until ja.length()) {
                    val o = ja.getJSONObject(i)
                    groups.add(Group(o.optString("name"),
                        if (o.isNull("distance_m")) null else o.optInt("distance_m")))
                }
            }
            j.optJSONArray("entries")?.let { ja ->
                for (i in 0 until ja.length()) {
                    val o = ja.getJSONObject(i)
                    // The local format stores card as a number, and a missing card is read as 0.
                    val card = o.optLong("card")
                    roster[card] = Entry(card, o.optString("name"),
                        if (o.isNull("group")) null else o.optString("group").ifBlank { null },
                        if (o.isNull("athlete_id")) null else o.optString("athlete_id"))
                }
            }
            j.optJSONArray("runs")?.let { ja ->
                for (i in 0 until ja.length()) {
                    val o = ja.getJSONObject(i)
                    val card = o.optLong("card")
                    // The local file uses the keys start and finish, not the server's start_at and
                    // finish_at.
                    runs[card] = Run(card, o.optInt("start"),
                        if (o.isNull("finish")) null else o.optInt("finish"))
                }
            }
            dirty = j.optBoolean("dirty", false)
        } catch (_: Exception) { /* пошкоджений/порожній файл */ }
    }

    /**
     * Rewrites the whole file on every change. Unlike sync, it stores no sort_order and no
     * elapsed_ds, and keeps group order through array order alone.
     */
    private fun saveLocal() {
        val f = file ?: return
        try {
            val g = JSONArray()
            groups.forEach { gr ->
                g.put(JSONObject().put("name", gr.name)
                    .put("distance_m", gr.distanceM ?: JSONObject.NULL))
            }
            val en = JSONArray()
            roster.values.forEach { e ->
                en.put(JSONObject().put("card", e.card).put("name", e.name)
                    .put("group", e.groupName ?: JSONObject.NULL)
                    .put("athlete_id", e.athleteId ?: JSONObject.NULL))
            }
            val rn = JSONArray()
            runs.values.forEach { r ->
                rn.put(JSONObject().put("card", r.card).put("start", r.startDs)
                    .put("finish", r.finishDs ?: JSONObject.NULL))
            }
            f.writeText(JSONObject().put("groups", g).put("entries", en).put("runs", rn)
                .put("dirty", dirty).toString())
        } catch (_: Exception) { /* best effort */ }
    }
}
