/*
 * Drives MainActivity end to end under Robolectric, against a StubServer holding one event (id 7,
 * password "secret", controls 31 and 32) and the shadowed USB dongle. Each test taps buttons by
 * their visible text, then waits for result texts to appear, because network and dongle work
 * finish off the main thread. Every test ends by dropping the dongle's state and stopping the
 * server.
 */
package tech.belteria.kp

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config as RConfig
import tech.belteria.kp.stubs.Dongle
import tech.belteria.kp.stubs.ShadowDongleConnection
import tech.belteria.kp.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@RConfig(shadows = [ShadowDongleConnection::class])
class AppTest {
    private val server = StubServer(JSONObject("""{"events":[{"event_id":7,"competition":"Кубок","feed":"Фініш",
        "password":"secret","controls":[{"code":31,"name":"Міст"},{"code":32,"name":"32"}]}]}"""))
    /**
     * Runs before the rule's activity is launched, so the app's first network call already goes to
     * the stub.
     */
    init { Config.serverUrl = server.url }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stop() { Dongle.reset(); server.stop() }

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * waitUntil throws once 5000 ms pass without any node showing the text.
     */
    private fun waitFor(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun homeToAboutAndBack() {
        tap("Про застосунок")
        waitFor("На головну")
        tap("На головну")
        waitFor("Тренування")
    }

    @Test fun setupVerifiesThePasswordAndSavesTheFeed() {
        tap("Контрольний пункт")
        tap("Завантажити стрічки")
        // Control 32's name equals its code, and the feed line shows it once: "31 Міст, 32".
        waitFor("КП: 31 Міст, 32")
        tap("Зберегти")
        waitFor("Оберіть стрічку")
        tap("Кубок")
        rule.onNodeWithText("Пароль стрічки").performTextInput("wrong")
        tap("Зберегти")
        waitFor("Невірний пароль")
        rule.onNodeWithText("Пароль стрічки").performTextClearance()
        rule.onNodeWithText("Пароль стрічки").performTextInput("secret")
        tap("Зберегти")
        waitFor("Перевірити сервер")
        // Clearing the id and then loading from the activity proves the saved values come back
        // from storage, not from memory. The label joins competition and feed with " · ".
        Config.eventId = 0
        Config.load(rule.activity)
        assertEquals(listOf(7, "secret", "Кубок · Фініш"), listOf(Config.eventId, Config.password, Config.feedLabel))
    }

    @Test fun runChecksTheServerAndSendsPunches() {
        Config.eventId = 7; Config.password = "secret"
        tap("Контрольний пункт")
        tap("Перевірити сервер")
        waitFor("Сервер доступний, пароль дійсний ✓")
        val app = rule.activity.application
        Dongle.attach(app)
        tap("Підключити")
        Dongle.runStartedService(app)
        // 36000 s after midnight is 10:00:00, the time shown in the log line.
        Dongle.punch(31, 8001234, 36000)
        waitFor("10:00:00  КП 31  чип 8001234  надіслано")
        assertEquals(listOf(8001234L), server.punches(7).map { it.getLong("card") })
    }
}
