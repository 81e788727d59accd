/*
 * Runs the join flow. It checks the session name, then on a coroutine asks the server to create a
 * session. On success it wipes local training data, persists the returned id with the name and
 * password, and calls onJoined. Progress and errors reach the UI through the shared loading, msg
 * and msgError states.
 */
package tech.belteria.kp

import android.content.Context
import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class TrainingSetupJoinAction(
    private val scope: CoroutineScope,
    private val newName: MutableState<String>,
    private val msgError: MutableState<Boolean>,
    private val msg: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val ctx: Context,
    private val onJoined: () -> Unit,
    private val newPwd: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // A blank name such as "   " is rejected before any network call.
        if (newNameValue(newName).isBlank()) {
            fail(msgError, msg, loading, "Введіть назву")
            return
        }
        // Loading is switched on and any earlier message is cleared before the coroutine starts.
        setLoading(loading, true)
        setMsg(msg, "")
        setMsgError(msgError, false)
        scope.launch {
            try {
                // Locale.US keeps the yyyy-MM-dd digits in ASCII whatever the device locale.
                val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                // The blocking server call runs on the IO dispatcher so the scope's own thread is
                // not blocked.
                val id = withContext(Dispatchers.IO) {
                    Api.createTrainingSession(Config.serverUrl, newNameValue(newName), date)
                }
                // A blank id is treated as a failure, and local data is left untouched.
                if (id.isBlank()) {
                    fail(msgError, msg, loading, "Сервер не повернув id")
                    return@launch
                }
                // Нова сесія — чистий локальний лог.
                Training.clearAll()
                TrainingConfig.sessionId = id
                TrainingConfig.sessionName = newNameValue(newName)
                TrainingConfig.pwd = newPwdValue(newPwd)
                // The config is saved only after all three fields are set, so the stored id, name
                // and password belong to the same session.
                TrainingConfig.save(ctx)
                onJoined()
            } catch (e: Exception) {
                // Any Exception, including network errors, is shown with its message text.
                fail(msgError, msg, loading, "Помилка: ${e.message}")
            }
        }
    }
}
