/*
 * Keeps the event id, password, feed label and baud rate as shared settings, which load and save
 * read from and write to one private preferences file. serverUrl is not stored.
 */
package tech.belteria.kp

import android.content.Context

object Config {
    var serverUrl = "https://server.example" // сервер подій (тести й локальний старт вказують на свій)

    private const val PREF = "eventokp"
    var eventId = 0
    var password = ""
    var feedLabel = ""    // підпис збереженого фіда
    var baud = 38400      // швидкість порту (типово 38400)

    fun load(ctx: Context) {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        eventId = sp.getInt("eventId", 0)
        password = sp.getString("password", "") ?: ""
        feedLabel = sp.getString("feedLabel", "") ?: ""
        baud = sp.getInt("baud", 38400)
    }

    fun save(ctx: Context) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putInt("eventId", eventId).putString("password", password)
            .putString("feedLabel", feedLabel).putInt("baud", baud).apply()
    }

    /**
     * The defaults of 0 and an empty password both fail this check, so it stays false until both
     * values are set.
     */
    val isReady: Boolean get() = eventId > 0 && password.isNotBlank()
}
