/*
 * Builds the whole Compose UI around one string key: App keeps the key and, on each recomposition,
 * matches it to pick a single screen. Every screen gets the same MutableState, so its buttons can
 * switch the screen. Page and GlassCard are the shared layout blocks the screens fill: a scrolling
 * column with a gradient header, and a bordered card. SetupScreen gathers a feed choice and a
 * password and hands them to SubmitAction. RunScreen reads receiver counters from Bus, starts or
 * stops the dongle through MainActivity, and can probe the server.
 */
package tech.belteria.kp

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Корінь UI: ключ екрана в MutableState, його змінюють класи AppRootNav*. */
@Composable
fun App() {
    // remember keeps the key across recompositions. It starts at "home", and any key not matched
    // below, "home" included, falls through to HomeScreen.
    val screen = remember { mutableStateOf("home") }
    EventOTheme {
        // The Box fills the window and paints the EoBgGrad gradient once, so each screen draws
        // over the same background.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(EoBgGrad))) {
            when (screen.value) {
                "setup" -> SetupScreen(screen)
                "run" -> RunScreen(screen)
                "about" -> AboutScreen(screen)
                "tr_setup" -> TrainingSetupScreen(screen)
                "tr_run" -> TrainingRunScreen(screen)
                else -> HomeScreen(screen)
            }
        }
    }
}

/** Прокручувана сторінка з градієнтною шапкою. */
@Composable
internal fun Page(title: String, subtitle: String = "", content: @Composable ColumnScope.() -> Unit) {
    // The header sits inside the scrolling column, so it scrolls away with the content instead of
    // staying pinned.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Column(Modifier.fillMaxWidth().background(Brush.horizontalGradient(EoHeaderGrad)).padding(20.dp)) {
            Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // A blank or whitespace-only subtitle draws no second line, which lets callers rely on
            // the empty default.
            if (subtitle.isNotBlank()) Text(subtitle, color = Color.White)
        }
        // The caller's lambda is passed straight through as this Column's content, so its children
        // get the 16dp padding and 12dp spacing.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
    }
}

@Composable
internal fun GlassCard(modifier: Modifier = Modifier, border: Color = EoGlassBorder, content: @Composable ColumnScope.() -> Unit) {
    // fillMaxWidth is appended after the caller's modifier, so a card always spans the width even
    // when SetupScreen passes a clickable modifier and a highlight border.
    Card(modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = EoGlassStrong),
        border = BorderStroke(1.dp, border)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

@Composable
private fun HomeScreen(screen: MutableState<String>) {
    Page("Радіо-КП", "Радіо-контрольний пункт для орієнтування") {
        // Each click handler is built once by remember and keeps the same screen state object,
        // whose value is what changes.
        Button(remember { AppRootNavRoute1(screen) }, Modifier.fillMaxWidth()) { Text("Контрольний пункт") }
        Button(remember { AppRootNavTrainingRoute2(screen) }, Modifier.fillMaxWidth()) { Text("Тренування") }
        OutlinedButton(remember { AppRootNavAbout3(screen) }, Modifier.fillMaxWidth()) { Text("Про застосунок") }
    }
}

@Composable
private fun AboutScreen(screen: MutableState<String>) {
    Page("Про застосунок") {
        GlassCard {
            Text("Радіо-КП приймає відмітки чипів зі станції через USB-донгл (CP210x).")
            Text("Режим КП: кожна відмітка йде на сервер змагань; неприйняті чекають у черзі й надсилаються знову.")
            Text("Тренування: офлайн-журнал старт/фініш з групами й учасниками, синхронізація з сервером.")
        }
        Button(remember { AppRootNavHome10(screen) }) { Text("На головну") }
    }
}

@Composable
private fun SetupScreen(screen: MutableState<String>) {
    // The cast requires MainActivity to host this composition; any other host throws
    // ClassCastException here.
    val activity = LocalContext.current as MainActivity
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf("") }
    val msgError = remember { mutableStateOf(false) }
    val feeds = remember { mutableStateOf(listOf<Api.Feed>()) }
    // An index into feeds.value. -1 matches no card, so nothing is highlighted until the user taps
    // one.
    val selected = remember { mutableStateOf(-1) }
    val pwd = remember { mutableStateOf("") }
    Page("Налаштування КП", Config.feedLabel) {
        // Both this button and Зберегти are disabled while loading is true, so neither can start a
        // request from the UI in that state.
        Button(remember { LoadFeedsAction(scope, loading, msg, msgError, feeds, selected) },
            Modifier.fillMaxWidth(), enabled = !loading.value) { RefreshButtonContent(loading) }
        // Tapping a card stores its list index. Only the card whose index equals selected gets the
        // EoIndigo border, so at most one is highlighted.
        feeds.value.forEachIndexed { i, f ->
            GlassCard(Modifier.clickable { selected.value = i },
                border = if (selected.value == i) EoIndigo else EoGlassBorder) {
                Text(f.competition, fontWeight = FontWeight.Bold)
                Text(f.feed)
                Text("КП: ${f.controls}", color = EoGray)
            }
        }
        OutlinedTextField(pwd.value, remember { UpdatePasswordAction(pwd) }, Modifier.fillMaxWidth(),
            label = { Text("Пароль стрічки") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        // SubmitAction receives every piece of screen state plus the AppRootNavRun4 handler.
        // Capturing them once with remember works because the MutableState objects stay the same;
        // only their values change.
        Button(remember { SubmitAction(scope, selected, msgError, msg, feeds, loading, activity, AppRootNavRun4(screen), pwd) },
            Modifier.fillMaxWidth(), enabled = !loading.value) { Text("Зберегти") }
        // msgError picks the colour: red after an error, green otherwise. A blank message hides
        // the line.
        if (msg.value.isNotBlank()) Text(msg.value, color = if (msgError.value) EoRed else EoGreen)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(remember { AppRootNavHome6(screen) }) { Text("На головну") }
            OutlinedButton(remember { AppRootNavAbout9(screen) }) { Text("Про застосунок") }
        }
    }
}

@Composable
private fun RunScreen(screen: MutableState<String>) {
    val activity = LocalContext.current as MainActivity
    val scope = rememberCoroutineScope()
    val check = remember { mutableStateOf("") }
    val checkOk = remember { mutableStateOf(false) }
    val checking = remember { mutableStateOf(false) }
    Page("Контрольний пункт", Config.feedLabel) {
        GlassCard {
            // Status, running flag and counters come from the Bus object that PunchService
            // updates; this card only reads them.
            Text("Статус: ${Bus.status}", fontWeight = FontWeight.Bold)
            Text(if (Bus.running) "Приймач працює" else "Приймач зупинено", color = if (Bus.running) EoGreen else EoGray)
            Text("Надіслано: ${Bus.sent}")
            Text("У черзі: ${Bus.queued}", color = if (Bus.queued > 0) EoAmber else EoInk)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The flag is false here and true on the training screen, which calls the same
            // connectDongle.
            Button({ activity.connectDongle(false) }) { Text("Підключити") }
            OutlinedButton({ activity.stopReceiver() }) { Text("Зупинити") }
        }
        OutlinedButton({
            // checking is set before the launch so the button disables at once. It stays disabled
            // for as long as checking is true.
            checking.value = true
            scope.launch { checkServer(checkOk, check, checking) }
        }, enabled = !checking.value) { Text(if (checking.value) "Перевірка…" else "Перевірити сервер") }
        if (check.value.isNotBlank()) Text(check.value, color = if (checkOk.value) EoGreen else EoRed)
        GlassCard {
            Text("Відмітки", fontWeight = FontWeight.Bold)
            if (Bus.log.isEmpty()) Text("Ще немає відміток", color = EoGray)
            // Every Bus.log entry is listed in the order Bus holds it. PunchService adds entries
            // and gives each one a status text.
            for (e in Bus.log) Text("${e.time}  КП ${e.code}  чип ${e.card}  ${e.status}")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(remember { AppRootNavSetup8(screen) }) { Text("Налаштування") }
            OutlinedButton(remember { AppRootNavAbout5(screen) }) { Text("Про застосунок") }
        }
        OutlinedButton(remember { AppRootNavHome7(screen) }) { Text("На головну") }
    }
}
