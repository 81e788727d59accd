/*
 * Runs a foreground service that owns the USB dongle. onStartCommand opens the dongle and starts a
 * reader thread, plus a sender thread outside training mode; onDestroy stops the threads and
 * closes the device. The reader feeds raw bytes to SiParser and hands each decoded punch to
 * onPunch. onPunch either records the punch into Training on the main thread or appends it to a
 * blocking deque. The sender works through that deque from the head and waits on a semaphore that
 * onPunch releases, so a new punch triggers a retry at once; the volatile flag on is the stop
 * signal both loops check.
 */
package tech.belteria.kp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Читає відмітки з донгла (CP210x + станція SI) у фоновому потоці. Режим "kp" шле кожну відмітку
 * на сервер (невзяті чекають у черзі й досилаються по черзі), "training" веде журнал старт/фініш.
 */
class PunchService : Service() {
    companion object {
        @Volatile private var nextMode = "kp"
        /**
         * The longest wait between two send attempts; a release of wake ends the wait sooner.
         */
        private const val RETRY_MS = 5000L

        /** The mode for the next start; a running service keeps its own. */
        fun setMode(m: String) { nextMode = m }
    }

    /** shown: the punch is already in Bus.log. */
    private class Item(val p: Punch, @Volatile var shown: Boolean)

    private val main = Handler(Looper.getMainLooper())
    /**
     * Unbounded deque shared by the reader thread, which adds at the tail, and the sender, which
     * peeks and removes at the head. Its size is posted to Bus after each change.
     */
    private val queue = LinkedBlockingDeque<Item>()
    /**
     * Starts with no permits. Each release from onPunch or onDestroy lets the sender's timed wait
     * return early.
     */
    private val wake = Semaphore(0)
    /**
     * Volatile so both worker threads see onDestroy clear it without locking.
     */
    @Volatile private var on = false
    private var mode = "kp"
    private var cp: Cp210x? = null
    private var reader: Thread? = null
    private var sender: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground runs on every start command, even one whose open then fails. The service
        // is therefore in the foreground before it stops itself.
        foreground(if (on) mode else nextMode)
        // Started again while running (the mode is not switched): nothing new to open.
        if (on) { Bus.setStatusMsg("Працює"); return START_NOT_STICKY }
        @Suppress("DEPRECATION")
        val dev: UsbDevice? = if (Build.VERSION.SDK_INT >= 33)
            intent?.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        else intent?.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        // A missing device extra makes dev!! throw. That is caught along with every other open
        // failure and becomes null, so the service stops with on still false.
        val c = try { open(dev!!) } catch (e: Exception) { null }
            ?: run { Bus.setStatusMsg("Не вдалося відкрити донгл"); stopSelf(); return START_NOT_STICKY }
        // mode is fixed only after a successful open. on is set before the threads start, so their
        // loops do not exit on their first check.
        cp = c; mode = nextMode; on = true
        reader = thread(isDaemon = true, name = "si-read") { readLoop(c) }
        // Training mode has no sender, because its punches go straight to Training and never enter
        // the queue.
        if (mode != "training") sender = thread(isDaemon = true, name = "punch-send") { sendLoop() }
        Bus.postRunning(true)
        Bus.setStatusMsg("Працює")
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // A service that never opened the dongle leaves its failure message on screen.
        if (on) {
            on = false
            // The release wakes a sender blocked in tryAcquire, so it sees on cleared and exits
            // instead of waiting up to RETRY_MS.
            wake.release()
            // The reader stops within its read timeout; only then is the device closed.
            reader?.join(1000)
            cp?.close()
            Bus.postRunning(false)
            Bus.setStatusMsg("Зупинено")
        }
        super.onDestroy()
    }

    private fun foreground(m: String) {
        val nm = getSystemService(NotificationManager::class.java)
        // Creating a channel with an id that already exists does not add a second one, so this can
        // repeat on every start.
        nm?.createNotificationChannel(NotificationChannel("punch", "Донгл", NotificationManager.IMPORTANCE_LOW))
        val n = NotificationCompat.Builder(this, "punch")
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(if (m == "training") "Тренування: старт/фініш" else "КП: відмітки на сервер")
            .setOngoing(true).build()
        // ServiceCompat passes the type only on API 29+, where it exists.
        ServiceCompat.startForeground(this, 1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
    }

    /** First interface, its bulk IN endpoint, CP210x set to Config.baud. */
    private fun open(dev: UsbDevice): Cp210x? {
        // Returns null instead of throwing when UsbManager cannot open the device; onStartCommand
        // treats null like an exception.
        val conn = getSystemService(UsbManager::class.java)?.openDevice(dev) ?: return null
        val iface = dev.getInterface(0)
        // Scans the endpoints of interface 0 in order and keeps the first bulk IN one. Without
        // such an endpoint the opened connection is closed before returning null.
        val ep = (0 until iface.endpointCount).map { iface.getEndpoint(it) }.firstOrNull {
            it.direction == UsbConstants.USB_DIR_IN && it.type == UsbConstants.USB_ENDPOINT_XFER_BULK
        } ?: run { conn.close(); return null }
        return Cp210x(conn, iface, ep).also { it.init(Config.baud) }
    }

    private fun readLoop(c: Cp210x) {
        val buf = ByteArray(256)
        // One parser lives for the whole loop, so any state it keeps carries over from one read to
        // the next.
        val parser = SiParser()
        while (on) {
            // The 500 ms timeout bounds how long the loop runs without rechecking on. onDestroy
            // relies on this when it joins the thread for up to 1000 ms.
            val n = c.read(buf, 500)
            // -1 is a timeout or a read error; a short pause keeps a failing device from spinning.
            if (n < 0) Thread.sleep(50) else parser.feed(buf, n) { onPunch(it) }
        }
    }

    private fun onPunch(p: Punch) {
        if (mode == "training") {
            // Training state is Compose state: record runs on the main thread.
            main.post { Bus.emit(Bus.Entry(p.time, p.code, p.card, Training.record(p.card, p.ds))) }
            return
        }
        // Behind unsent punches it shows as queued at once; otherwise its first send decides.
        val behind = queue.isNotEmpty()
        if (behind) Bus.emit(Bus.Entry(p.time, p.code, p.card, "в черзі"))
        // shown is false only for a punch that reached an empty queue. The sender then emits its
        // log entry once, after the first attempt, so no punch is logged twice.
        queue.addLast(Item(p, behind))
        Bus.postQueued(queue.size)
        wake.release()
    }

    /** Sends the head of the queue, in order; retries every RETRY_MS and on each new punch. */
    private fun sendLoop() {
        while (on) {
            // peekFirst leaves the item in place. It is removed only after an OK reply, so a
            // failed head is retried and later punches wait behind it in their original order.
            val it = queue.peekFirst()
            // Any exception, or any reply other than OK once trimmed, counts as a failure.
            val ok = it != null && try {
                Api.punch(Config.serverUrl, Config.eventId, Config.password, it.p.code, it.p.card, it.p.time).trim() == "OK"
            } catch (e: Exception) { false }
            if (it != null && !it.shown) {
                it.shown = true
                Bus.emit(Bus.Entry(it.p.time, it.p.code, it.p.card, if (ok) "надіслано" else "в черзі"))
            }
            // After a success the loop goes straight to the next item without waiting.
            if (ok) { queue.pollFirst(); Bus.incSent(); Bus.postQueued(queue.size); continue }
            // Waits up to RETRY_MS, then drains leftover permits, so several punches during one
            // attempt cause a single early retry. Example: three punches leave 3 permits;
            // tryAcquire takes one and the drain clears the other 2.
            wake.tryAcquire(RETRY_MS, TimeUnit.MILLISECONDS)
            wake.drainPermits()
        }
    }
}
