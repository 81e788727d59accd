// The local start, as the host: runs MainActivity under Robolectric with the stand-ins (the event
// server on 127.0.0.1 with stubs/server-data.json, the USB dongle attached), does the host's part
// that Robolectric leaves out (runs the PunchService the app starts), then prints the texts on the
// screen and saves target/screen.png. Steps, ';'-separated, as a user would act:
//   mvn -B test -Dtest=StartApp -Dsteps='tap:Контрольний пункт;type:Пароль стрічки=kp1;punch:31,8001234,36000'
package tech.belteria.kp.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tech.belteria.kp.MainActivity

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDongleConnection::class], qualifiers = "w400dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val server = StubServer(JSONObject(File("stubs/server-data.json").readText()))
    init { tech.belteria.kp.Config.serverUrl = server.url }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        val app = rule.activity.application
        Dongle.attach(app)
        for (step in System.getProperty("steps", "").split(';').filter { it.isNotBlank() }) {
            val (verb, arg) = step.split(':', limit = 2)
            println("> $step")
            when (verb) {
                "tap" -> rule.onNodeWithText(arg).performScrollTo().performClick()
                "type" -> arg.split('=', limit = 2).let { (label, text) -> rule.onNodeWithText(label).performTextInput(text) }
                "punch" -> arg.split(',').let { (code, card, sec) -> Dongle.punch(code.toInt(), card.toLong(), sec.toInt()) }
                else -> error("unknown step $step")
            }
            Dongle.runStartedService(app)
            // Lets the app's background work (network, dongle reads) land on the main thread.
            repeat(15) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); rule.waitForIdle() }
        }
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().forEach { n -> n.config[SemanticsProperties.Text].forEach { println(it.text) } }
        val view = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        Dongle.reset()
        server.stop()
    }
}
