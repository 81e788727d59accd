/*
 * Tests the training run screen of MainActivity. The session is preset in the "eventokp_tr"
 * preferences, so opening "Тренування" goes straight to it and pulls its groups from a StubServer
 * loaded with stubs/server-data.json. The tests edit groups and the roster, recover from a sync
 * with a wrong password, and rebuild the activity with memory wiped and the server unreachable.
 * They also feed start and finish punches through the shadowed dongle. Training, Bus and Config
 * are singletons, so the init block resets them before the rule launches the activity.
 */
package tech.belteria.kp

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
class TrainingRunScreenTest {
    private val server = StubServer(JSONObject(File("stubs/server-data.json").readText()))
    init {
        Config.serverUrl = server.url; Training.clearAll(); Bus.log.clear()
        // commit() writes synchronously, so the values are in place before the activity first
        // reads them.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("eventokp_tr", 0).edit()
            .putString("sessionId", "s1").putString("sessionName", "Вечірнє тренування").putString("pwd", "trener").commit()
    }
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @After fun stop() { Dongle.reset(); server.stop() }

    /** Home -> tr_run; the session's groups arrive by the pull on open. */
    private fun open() {
        rule.onNodeWithText("Тренування").performClick()
        // The "Ж14 · 2500 м" line appears once the pull of the session's groups has landed.
        rule.waitUntil(5000) { shown("Ж14 · 2500 м") }
    }
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun groupsAndRosterEditing() {
        open()
        rule.onNodeWithText("Назва групи").performScrollTo().performTextInput("Ч18")
        rule.onNodeWithText("Дистанція, м").performScrollTo().performTextInput("3000 м")
        rule.onNodeWithText("Додати групу").performScrollTo().performClick()
        rule.onNodeWithText("Ч18 · 3000 м").assertExists()
        rule.onNodeWithText("Чип").performScrollTo().performTextInput("5")
        rule.onNodeWithText("Знайти за чипом").performScrollTo().performClick()
        // Card 5 is unknown to the stub, so the lookup reports it unregistered before the known
        // card 2104417 is tried.
        rule.waitUntil(5000) { shown("Чип не зареєстровано на сервері") }
        rule.onNodeWithText("5").performTextReplacement("2104417")
        rule.onNodeWithText("Знайти за чипом").performScrollTo().performClick()
        rule.waitUntil(5000) { shown("Знайдено: Марія Бондар") }
        rule.onNodeWithText("Група").performScrollTo().performClick()
        rule.onNodeWithText("Ч18").performClick()
        rule.onNodeWithText("Зберегти учасника").performScrollTo().performClick()
        assertEquals(Training.Entry(2104417, "Марія Бондар", "Ч18", null), Training.roster[2104417])
        rule.onNodeWithContentDescription("Видалити групу Ч18").performScrollTo().performClick()
        // Cancelling the confirmation leaves all three groups in place.
        rule.onNodeWithText("Скасувати").performClick()
        assertEquals(3, Training.groups.size)
        rule.onNodeWithContentDescription("Видалити групу Ч18").performScrollTo().performClick()
        rule.onNodeWithText("Видалити").performClick()
        assertEquals(listOf("Ж14", "Ч16"), Training.groups.map { it.name })
        // Deleting a group keeps its members in the roster but clears their group.
        assertNull(Training.roster[2104417]?.groupName)
        rule.onNodeWithContentDescription("Видалити 2104417").performScrollTo().performClick()
        assertNull(Training.roster[2104417])
    }

    @Test fun syncFailsOnWrongPasswordAndTheDialogMendsIt() {
        open()
        TrainingConfig.pwd = "bad"
        Training.putGroup("Ч18", 3000)
        rule.onNodeWithText("Синхронізувати").performScrollTo().performClick()
        rule.waitUntil(5000) { shown("Помилка синхронізації: BADPWD") }
        // The failed sync leaves the local changes marked as unsynced.
        assertTrue(Training.dirty)
        rule.onNodeWithText("Пароль").performScrollTo().performClick()
        // The surrounding spaces are trimmed: the stored password checked below is "trener".
        rule.onNodeWithText("bad").performTextReplacement(" trener ")
        rule.onNodeWithText("Зберегти пароль").performClick()
        rule.waitUntil(5000) { shown("Усе синхронізовано") }
        assertEquals("", Training.syncError)
        assertTrue(Training.lastSync.isNotBlank())
        assertTrue(server.session("s1")!!.getJSONArray("groups").toString().contains("Ч18"))
        assertEquals("trener", rule.activity.getSharedPreferences("eventokp_tr", 0).getString("pwd", ""))
    }

    @Test fun logAndSettingsSurviveRestart() {
        open()
        Config.eventId = 2; Config.password = "nich"; Config.save(rule.activity)
        Training.putGroup("Ч18", 3000)
        Training.putEntry(Training.Entry(5, "Тест", "Ч18", null))
        Training.record(5, 100); Training.record(5, 400)
        // A fresh process: memory empty, no server reachable.
        Config.serverUrl = server.url + "/offline"
        Config.eventId = 0; Config.password = ""
        TrainingConfig.sessionId = ""; TrainingConfig.sessionName = ""; TrainingConfig.pwd = ""
        Training.groups.clear(); Training.roster.clear(); Training.runs.clear(); Training.dirty = false
        rule.activityRule.scenario.recreate()
        // isReady being true after the wipe shows that the saved event settings were read back.
        assertTrue(Config.isReady)
        rule.onNodeWithText("Тренування").performClick()
        rule.onNodeWithText("Вечірнє тренування").assertExists()
        rule.onNodeWithText("Ч18, 3000 м").performScrollTo()
        rule.onNodeWithText("1. Тест").performScrollTo()
        // Records 100 and 400 are 300 tenths apart, shown as 0:30.0.
        rule.onNodeWithText("0:30.0").assertExists()
        assertEquals(listOf("Ж14", "Ч16", "Ч18"), Training.groups.map { it.name })
        // The edits were never synced, so dirty must survive the restart too.
        assertTrue(Training.dirty)
    }

    @Test fun dongleStartAndFinishGiveARankedLine() {
        open()
        val app = rule.activity.application
        Dongle.attach(app)
        rule.onNodeWithText("Підключити").performClick()
        Dongle.runStartedService(app)
        // 36000 s and 36125 s are start 10:00:00.0 and finish 10:02:05.0. They are 125 s apart,
        // shown as 2:05.0.
        Dongle.punch(31, 8001234, 36000); Dongle.punch(31, 8001234, 36125)
        rule.waitUntil(5000) { shown("1. Олена Коваленко") }
        rule.onNodeWithText("чип 8001234 · старт 10:00:00.0 · фініш 10:02:05.0").assertExists()
        rule.onNodeWithText("2:05.0").assertExists()
        rule.onNodeWithText("10:02:05  чип 8001234  фініш").assertExists()
        rule.onNodeWithContentDescription("Скинути 8001234").performScrollTo().performClick()
        rule.onNodeWithText("1. Олена Коваленко").assertDoesNotExist()
        rule.onNodeWithText("Зупинити").performClick()
        // The host step delivers the app's stop to PunchService, so its onDestroy runs and the
        // status changes.
        Dongle.runStartedService(app)
        rule.waitUntil(5000) { shown("Донгл: Зупинено") }
    }
}
