/*
 * Runs the verify call on the IO dispatcher, then writes the trimmed reply into three Compose
 * states back on the caller's context.
 */
package tech.belteria.kp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Verifies the event id and password against the server and reports the outcome.
internal suspend fun checkServer(checkOk: MutableState<Boolean>, check: MutableState<String>, checking: MutableState<Boolean>) {
    try {
        val r = withContext(Dispatchers.IO) {
            Api.verify(Config.serverUrl, Config.eventId, Config.password).trim()
        }
        // Only an exact trimmed reply of "OK" passes the check, so "BADPWD" leaves it false.
        checkOk.value = r == "OK"
        check.value = when (r) {
            "OK" -> "Сервер доступний, пароль дійсний ✓"
            "BADPWD" -> "Сервер доступний, але пароль невірний"
            "BADCMP" -> "Сервер доступний, але стрічку не знайдено"
            else -> "Відповідь сервера: $r"
        }
    } catch (e: Exception) {
        checkOk.value = false
        check.value = "Сервер недоступний: ${e.message}"
    }
    // This runs after both the success path and the exception path, so the busy flag clears
    // whether the call returns or throws.
    checking.value = false
}
