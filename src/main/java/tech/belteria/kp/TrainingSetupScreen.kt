/*
 * Lets the user pick a training session from the server list or create a new one, then switches to
 * the training run screen. reload fetches the list on first composition and on demand, with
 * loading, msg and msgError as the shared status. join downloads a chosen session and loads it
 * into Training. It then saves the session's id, name and password to TrainingConfig, and only
 * after that navigates. Creating a session is handed to TrainingSetupJoinAction, which receives
 * the same status states.
 */
package tech.belteria.kp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Стан екрана "tr_setup": лише читають або ставлять свій MutableState.
fun fail(msgError: MutableState<Boolean>, msg: MutableState<String>, loading: MutableState<Boolean>, text: String) {
    // Marks the error and ends loading in one call, so every failure path re-enables the buttons
    // that check loading.
    msgError.value = true; msg.value = text; loading.value = false
}
fun setNewName(s: MutableState<String>, v: String) { s.value = v }
fun setNewPwd(s: MutableState<String>, v: String) { s.value = v }
fun newNameValue(s: MutableState<String>) = s.value
fun newPwdValue(s: MutableState<String>) = s.value
fun setLoading(s: MutableState<Boolean>, v: Boolean) { s.value = v }
fun setMsg(s: MutableState<String>, v: String) { s.value = v }
fun setMsgError(s: MutableState<Boolean>, v: Boolean) { s.value = v }

/** Вибір сесії тренування зі списку сервера або створення нової. */
@Composable
fun TrainingSetupScreen(screen: MutableState<String>) {
    val activity = LocalContext.current as MainActivity
    val scope = rememberCoroutineScope()
    val sessions = remember { mutableStateOf(listOf<Api.TrainSession>()) }
    val msg = remember { mutableStateOf("") }
    val msgError = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val newName = remember { mutableStateOf("") }
    val newPwd = remember { mutableStateOf("") }
    suspend fun reload() {
        // The old message and error flag are cleared first, so a stale error is not shown beside a
        // fresh list.
        setLoading(loading, true); setMsg(msg, ""); setMsgError(msgError, false)
        loadTrainingSessions(sessions, msg, msgError, loading)
    }
    // A local function, so each call captures this composition's scope, activity and status
    // states.
    fun join(s: Api.TrainSession, pwd: String) {
        setLoading(loading, true); setMsg(msg, ""); setMsgError(msgError, false)
        scope.launch {
            try {
                // Only the network fetch runs on IO; loadFromServer and the config writes run on
                // the launching context.
                val obj = withContext(Dispatchers.IO) { fetchTrainingSession(s) }
                Training.loadFromServer(obj)
                // The session is recorded only after Training accepted its data. If the fetch or
                // the load throws, TrainingConfig keeps its earlier values.
                TrainingConfig.sessionId = s.id; TrainingConfig.sessionName = s.name; TrainingConfig.pwd = pwd
                TrainingConfig.save(activity)
                setLoading(loading, false)
                // Navigation comes last, after loading is cleared, so the run screen opens with
                // the session already loaded and saved.
                AppRootNavTrRun11(screen)()
            } catch (e: Exception) {
                // The exception message is shown as-is after Помилка.
                fail(msgError, msg, loading, "Помилка: ${e.message}")
            }
        }
    }
    // Fills the list once when the screen enters composition.
    LaunchedEffect(Unit) { reload() }
    Page("Тренування", "Оберіть сесію або створіть нову") {
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (msg.value.isNotBlank()) Text(msg.value, color = if (msgError.value) EoRed else EoGray)
        OutlinedButton({ scope.launch { reload() } }, Modifier.fillMaxWidth(), enabled = !loading.value) {
            Text("Оновити список")
        }
        for (s in sessions.value) {
            // Keyed by session id, so each card keeps its own password text. A different id at the
            // same position in the list gets a fresh empty field.
            val pwd = remember(s.id) { mutableStateOf("") }
            GlassCard {
                Text(s.name, fontWeight = FontWeight.Bold)
                Text("${s.date} · учасників: ${s.entries} · ${if (s.hasPwd) "з паролем" else "без пароля"}", color = EoGray)
                OutlinedTextField(pwd.value, remember(pwd) { SessionCardPwdChange(pwd) }, Modifier.fillMaxWidth(),
                    label = { Text("Пароль сесії") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
                // Keyed by s, so a reloaded session object gets a new action. The String that the
                // action passes goes to join as the session password.
                Button(remember(s) { SessionCardJoinAction({ join(s, it) }, pwd) }, enabled = !loading.value) {
                    Text("Приєднатися")
                }
            }
        }
        GlassCard {
            Text("Нова сесія", fontWeight = FontWeight.Bold)
            OutlinedTextField(newName.value, remember { NewNameChangeHandler(newName) }, Modifier.fillMaxWidth(),
                label = { Text("Назва") }, singleLine = true)
            OutlinedTextField(newPwd.value, remember { NewPwdChangeHandler(newPwd) }, Modifier.fillMaxWidth(),
                label = { Text("Пароль") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
            // Built once with all the status states and the same AppRootNavTrRun11 navigation that
            // join uses after a successful join.
            Button(remember { TrainingSetupJoinAction(scope, newName, msgError, msg, loading, activity, AppRootNavTrRun11(screen), newPwd) },
                enabled = !loading.value) { Text("Створити") }
        }
        OutlinedButton(remember { AppRootNavHome12(screen) }) { Text("На головну") }
    }
}
