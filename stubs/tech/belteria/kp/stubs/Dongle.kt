// Stand-in for the USB dongle (CP210x) with its SI timing station, for tests and the local start.
// Dongle.attach puts the device into Robolectric's UsbManager; Dongle.punch queues SI punch frames
// that ShadowDongleConnection (@Config(shadows = [ShadowDongleConnection::class])) serves on the
// bulk IN endpoint.
package tech.belteria.kp.stubs

import android.app.Application
import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import tech.belteria.kp.PunchService

/**
 * An OUT transfer returns its length but its bytes go nowhere, whereas a real UsbDeviceConnection
 * sends them to the device.
 */
@Implements(UsbDeviceConnection::class)
class ShadowDongleConnection : ShadowUsbDeviceConnection() {
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    /** IN: the queued bytes, or -1 after [timeout] ms without any (as a real device); OUT: taken whole. */
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int =
        if (endpoint.direction == UsbConstants.USB_DIR_IN) Dongle.read(buffer, offset, length, timeout) else length
}

object Dongle {
    private val queue = LinkedBlockingDeque<ByteArray>()
    private var service: ServiceController<PunchService>? = null
    private var startId = 0

    /** A CP210x (0x10C4:0xEA60) with one interface: bulk IN 0x81, bulk OUT 0x01; permission granted. */
    fun attach(ctx: Context): UsbDevice {
        val iface = UsbInterface(0, 0, "CP2102", 0xFF, 0, 0)
        iface.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val cfg = UsbConfiguration(1, "SI", 0x80, 50).apply { setInterfaces(arrayOf(iface)) }
        val dev = UsbDevice.Builder("/dev/bus/usb/001/002", 0x10C4, 0xEA60, 0, 0, 0, "Silicon Labs",
            "CP2102 USB to UART", "1.00", arrayOf(cfg), "0001", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(pkg: String?) = "0001" })
        shadowOf(ctx.getSystemService(UsbManager::class.java)!!).addOrUpdateUsbDevice(dev, true)
        return dev
    }

    /** Queues the station's punch of [card] at control [code], [seconds] after midnight. */
    fun punch(code: Int, card: Long, seconds: Int) = queue.put(frame(code, card, seconds))

    /** SI frame: STX, 0xD3, length, code, card, td (bit 0 = PM), 12-hour seconds, tss, CRC, ETX. */
    internal fun frame(code: Int, card: Long, seconds: Int): ByteArray {
        val t = seconds % 43200
        val data = intArrayOf(code shr 8, code, (card shr 24).toInt(), (card shr 16).toInt(),
            (card shr 8).toInt(), card.toInt(), if (seconds >= 43200) 1 else 0, t shr 8, t, 0)
        // The CRC bytes are not checked by SiParser: zeros stand in for them.
        return (intArrayOf(0x02, 0xD3, data.size) + data + intArrayOf(0, 0, 0x03))
            .map { it.toByte() }.toByteArray()
    }

    internal fun read(buf: ByteArray, off: Int, len: Int, timeout: Int): Int {
        val b = try {
            if (timeout > 0) queue.pollFirst(timeout.toLong(), TimeUnit.MILLISECONDS) else queue.takeFirst()
        } catch (e: InterruptedException) { null } ?: return -1
        val n = minOf(len, b.size)
        b.copyInto(buf, off, 0, n)
        // What does not fit stays first in line for the next read.
        if (n < b.size) queue.putFirst(b.copyOfRange(n, b.size))
        return n
    }

    /**
     * The host's part Robolectric leaves out for PunchService: after the app's stopService (or the
     * service's stopSelf) runs onDestroy; after its startForegroundService runs onCreate (first
     * start only) and onStartCommand. Returns the running service, null when none runs.
     */
    fun runStartedService(app: Application): PunchService? {
        val name = PunchService::class.java.name
        while (true) {
            val s = shadowOf(app).nextStoppedService ?: break
            if (s.component?.className == name) stop()
        }
        // Only one pending start is handled per call, with flags 0, while Android delivers every
        // startService call to onStartCommand.
        val i = shadowOf(app).nextStartedService
        if (i?.component?.className == name) service = (service?.withIntent(i)
            ?: Robolectric.buildService(PunchService::class.java, i).create()).startCommand(0, ++startId)
        if (service?.get()?.let { shadowOf(it).isStoppedBySelf } == true) stop()
        return service?.get()
    }

    private fun stop() { service?.destroy(); service = null }

    /** Stops the running service (onDestroy) and drops unread bytes. */
    fun reset() { stop(); queue.clear() }
}
