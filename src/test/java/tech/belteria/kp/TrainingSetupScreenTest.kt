/*
 * Tests the training setup screen of MainActivity, which lists sessions from a StubServer. From
 * there the user joins one with its password or creates a new one. The server data gets two runs
 * added to its first session, one finished and one not. This lets the test check that joining
 * copies runs, as well as groups and roster, into Training. Training is cleared and Config points
 * at the stub before the activity is launched.
 */
package tech.belteria.kp

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.belteria.kp.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class TrainingSetupScreenTest {
    private val server = StubServer(JSONObject(File("stubs/server-data.json").readText()).apply {
        getJSONArray("sessions").getJSONObject(0).put("runs",
            JSONArray("""[{"card":8001234,"start_at":1000,"finish_at":4000},{"card":8005678,"start_at":1200}]"""))
    })
    init { Config.serverUrl = server.url; Training.clearAll() }
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @After fun stop() = server.stop()

    private fun openListed() {
        rule.onNodeWithText("Тренування").performClick()
        // The count line shows once the session list has been fetched.
        rule.waitUntil(5000) { rule.onAllNodesWithText("Знайдено: 1").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun listsSessionsAndJoinsOneIntoTheLog() {
        openListed()
        rule.onNodeWithText("Вечірнє тренування").assertExists()
        rule.onNodeWithText("2026-12-01 · учасників: 2 · з паролем").assertExists()
        rule.onNodeWithText("Пароль сесії").performTextInput("trener")
        rule.onNodeWithText("Приєднатися").performScrollTo().performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithText("Змінити сесію").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf(Training.Group("Ж14", 2500), Training.Group("Ч16", 4000)), Training.groups.toList())
        assertEquals(Training.Entry(8001234, "Олена Коваленко", "Ж14", "a1"), Training.roster[8001234])
        // Card 8005678 has no finish_at in the server data, so its run holds null.
        assertEquals(mapOf(8001234L to Training.Run(8001234, 1000, 4000), 8005678L to Training.Run(8005678, 1200, null)),
            Training.runs.toMap())
        rule.onNodeWithText("1. Олена Коваленко").performScrollTo()
        val p = rule.activity.getSharedPreferences("eventokp_tr", 0)
        // Joining saves the session id, the name and the typed password into the preferences.
        assertEquals(listOf("s1", "Вечірнє тренування", "trener"), listOf("sessionId", "sessionName", "pwd").map { p.getString(it, "") })
    }

    @Test fun createsSessionOnlyWithName() {
        Training.putGroup("Стара", null)
        openListed()
        rule.onNodeWithText("Створити").performScrollTo().performClick()
        // Tapping with an empty name produces a prompt for one.
        rule.onNodeWithText("Введіть назву").assertExists()
        rule.onNodeWithText("Назва").performScrollTo().performTextInput("Ранкова")
        rule.onNodeWithText("Створити").performScrollTo().performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithText("Змінити сесію").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Ранкова").assertExists()
        assertEquals("Ранкова", server.session(TrainingConfig.sessionId)?.getString("name"))
        // The group "Стара" made before creating is gone: the new session starts with an empty
        // log.
        assertTrue(Training.groups.isEmpty() && Training.roster.isEmpty() && Training.runs.isEmpty())
    }
}
