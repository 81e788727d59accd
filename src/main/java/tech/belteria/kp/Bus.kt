/*
 * Holds the receiver's shared Compose-observable state: a newest-first event log, sent and queued
 * counters, a status message and a running flag. Every mutator goes through post, so the state
 * changes only on the main thread, whichever thread calls it.
 */
package tech.belteria.kp

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object Bus {
    data class Entry(val time: String, val code: Int, val card: Long, val status: String)

    val log = mutableStateListOf<Entry>()
    var sent by mutableIntStateOf(0)
    var queued by mutableIntStateOf(0)
    var status by mutableStateOf("Зупинено")
    var running by mutableStateOf(false)

    private val main = Handler(Looper.getMainLooper())

    private fun post(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }

    fun emit(e: Entry) = post {
        log.add(0, e)
        // New entries go in at index 0, so dropping the last one removes the oldest and caps the
        // log at 200.
        if (log.size > 200) log.removeAt(log.size - 1)
    }

    fun setStatusMsg(s: String) = post { status = s }
    fun incSent() = post { sent += 1 }
    fun postQueued(n: Int) = post { queued = n }
    fun postRunning(b: Boolean) = post { running = b }
}
