/*
 * Drives a USB serial bridge over an open device connection. init claims the interface and sends
 * vendor control requests that enable it, set the baud rate and line format, and raise DTR and
 * RTS. After that, read pulls bytes from the bulk IN endpoint, and close releases the interface
 * and the connection while ignoring failures.
 */
package tech.belteria.kp

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

class Cp210x(private val conn: UsbDeviceConnection, private val iface: UsbInterface, private val epIn: UsbEndpoint) {
    private val OUT = 0x41 // vendor request, host-to-device, recipient: interface

    private fun ctrl(req: Int, value: Int): Int =
        conn.controlTransfer(OUT, req, value, iface.id, null, 0, 1000)

    fun init(baud: Int) {
        conn.claimInterface(iface, true)
        ctrl(0x00, 0x0001) // IFC_ENABLE
        // The baud rate is split into four bytes, lowest first. For example, 38400 (0x9600)
        // becomes 00 96 00 00.
        val d = byteArrayOf((baud and 0xFF).toByte(), ((baud shr 8) and 0xFF).toByte(),
            ((baud shr 16) and 0xFF).toByte(), ((baud shr 24) and 0xFF).toByte())
        conn.controlTransfer(OUT, 0x1E, 0, iface.id, d, d.size, 1000) // BAUD_RATE, little-endian
        ctrl(0x03, 0x0800) // 8 біт, 1 стоп, без парності
        ctrl(0x07, 0x0303) // DTR+RTS
    }

    fun read(buf: ByteArray, timeoutMs: Int): Int = conn.bulkTransfer(epIn, buf, buf.size, timeoutMs)

    fun close() { try { conn.releaseInterface(iface) } catch (e: Exception) {}; try { conn.close() } catch (e: Exception) {} }
}
