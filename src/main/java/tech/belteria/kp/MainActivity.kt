/*
 * Hosts the Compose UI and starts the punch-receiving foreground service for a USB dongle.
 * onCreate loads the saved settings and registers a receiver for the app's own USB permission
 * broadcast. connectDongle finds the dongle and either starts the service at once or asks for
 * permission. In the second case, the broadcast reply completes the start. The chosen mode is
 * carried between these steps by startTraining.
 */
package tech.belteria.kp

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    private lateinit var usb: UsbManager
    private val ACTION_USB = "tech.belteria.kp.USB_PERMISSION"
    /**
     * Holds the mode that connectDongle asked for until startPunch runs, which may happen later,
     * inside the permission broadcast.
     */
    private var startTraining = false

    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (intent.action != ACTION_USB) return
            @Suppress("DEPRECATION")
            val dev: UsbDevice? = if (Build.VERSION.SDK_INT >= 33)
                intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            else intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
            // The service starts only when permission was granted and the device extra is present.
            // Any other reply is reported as a refusal.
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && dev != null) startPunch(dev)
            else Bus.setStatusMsg("Доступ до USB відхилено")
        }
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Config.load(this)
        TrainingConfig.load(this)
        Training.init(this)
        usb = getSystemService(Context.USB_SERVICE) as UsbManager
        // On API 33 and above the receiver is not exported. The permission request's intent is
        // addressed to this package, so its reply still arrives.
        val flags = if (Build.VERSION.SDK_INT >= 33) Context.RECEIVER_NOT_EXPORTED else 0
        registerReceiver(usbReceiver, IntentFilter(ACTION_USB), flags)
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7)
        setContent { App() }
    }

    override fun onDestroy() {
        try { unregisterReceiver(usbReceiver) } catch (e: Exception) {}
        super.onDestroy()
    }

    /** Знаходить підключений донгл 0x10C4 і запускає його в обраному режимі. */
    fun connectDongle(training: Boolean = false) {
        startTraining = training
        val dev = usb.deviceList.values.find { it.vendorId == 0x10C4 }
            ?: run { Bus.setStatusMsg("Донгл (VID 0x10C4) не знайдено"); return }
        if (usb.hasPermission(dev)) startPunch(dev) else {
            // On API 31 and above the PendingIntent is made mutable, so the system can add the
            // device and permission extras that onReceive reads.
            val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
            usb.requestPermission(dev, PendingIntent.getBroadcast(this, 0, Intent(ACTION_USB).setPackage(packageName), flags))
        }
    }

    fun stopReceiver(): Boolean = stopService(Intent(this, PunchService::class.java))

    private fun startPunch(dev: UsbDevice) {
        PunchService.setMode(if (startTraining) "training" else "kp")
        val i = Intent(this, PunchService::class.java).putExtra(UsbManager.EXTRA_DEVICE, dev)
        startForegroundService(i)
        Bus.setStatusMsg("Підключення…")
    }
}
