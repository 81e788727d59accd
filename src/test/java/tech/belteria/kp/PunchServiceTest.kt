/*
 * Exercises PunchService through the shadowed dongle. Punches queued in Dongle are read by the
 * service, which either sends them to the server or, in training mode, records them in Training.
 * start() repeats what the screen and the host do. waitFor polls a condition while running the
 * main looper, so results posted there can land. The shared singletons Bus, Training and Dongle
 * are cleared before each test, so the counts start at zero.
 */
package tech.belteria.kp

import android.app.Application
import android.os.Looper
import java.net.InetAddress
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RConfig
import tech.belteria.kp.stubs.Dongle
import tech.belteria.kp.stubs.ShadowDongleConnection
import tech.belteria.kp.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@RConfig(shadows = [ShadowDongleConnection::class])
class PunchServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = StubServer(JSONObject().put("events", JSONArray().put(JSONObject()
        .put("event_id", 1).put("password", "kp1")
        .put("controls", JSONArray().put(JSONObject().put("code", 31)).put(JSONObject().put("code", 32))))))

    @Before fun clean() {
        Dongle.reset(); Training.clearAll(); Bus.log.clear(); Bus.sent = 0; Bus.queued = 0
    }

    @After fun stop() { Dongle.reset(); server.stop() }

    /** Starts the service the way the screen does: attach, connectDongle, the host's start. */
    private fun start(training: Boolean): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Config.eventId = 1; Config.password = "kp1"
        Dongle.attach(app)
        activity.connectDongle(training)
        Dongle.runStartedService(app)!!
        return activity
    }

    /**
     * Checks every 20 ms for up to 10 s and fails with the message once time is up. Idling the
     * main looper each round lets posted results reach Bus.
     */
    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) {
            assertTrue("не дочекались: $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test fun controlPointQueuesUnsentPunchAndSendsItFirst() {
        // The socket is closed by use before the URL is used, so the port has no listener. The
        // first send then fails and the punch stays queued.
        Config.serverUrl = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { "http://127.0.0.1:${it.localPort}" }
        start(false)
        Dongle.punch(31, 8001234, 36000)
        waitFor("в черзі") { Bus.queued == 1 && Bus.log.singleOrNull()?.status == "в черзі" }
        assertEquals(0, server.punches(1).size)

        Config.serverUrl = server.url
        Dongle.punch(32, 8001235, 36065)
        // The queued punch goes out before the new one, so the server holds 31 then 32; 36065 s is
        // 10:01:05.
        waitFor("обидві на сервері") { server.punches(1).size == 2 && Bus.queued == 0 && Bus.sent == 2 }
        assertEquals(listOf("31 8001234 10:00:00", "32 8001235 10:01:05"),
            server.punches(1).map { "${it["control"]} ${it["card"]} ${it["time"]}" })
    }

    @Test fun trainingRecordsStartAndFinishThenStops() {
        val activity = start(true)
        Dongle.punch(31, 8001234, 36000)
        Dongle.punch(31, 8001234, 36125)
        waitFor("старт і фініш") { Bus.log.size == 2 }
        // Times are kept in tenths of a second: 36000 s becomes 360000 and 36125 s becomes 361250.
        assertEquals(Training.Run(8001234, 360000, 361250), Training.runs[8001234L])
        assertEquals(listOf("фініш", "старт"), Bus.log.map { it.status })

        activity.stopReceiver()
        // After stopReceiver, the host step runs onDestroy and no service is left, so null comes
        // back.
        assertNull(Dongle.runStartedService(app))
        assertEquals(false to "Зупинено", Bus.running to Bus.status)
    }
}
