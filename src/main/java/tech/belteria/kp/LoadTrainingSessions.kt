/*
 * Loads the training session list from the configured server on the IO dispatcher, stores it in
 * Compose state, and sets a status message from the result; failures go through fail with the
 * exception message.
 */
package tech.belteria.kp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadTrainingSessions(
    sessions: MutableState<List<Api.TrainSession>>,
    msg: MutableState<String>,
    msgError: MutableState<Boolean>,
    loading: MutableState<Boolean>
) {
    try {
        val list = withContext(Dispatchers.IO) { Api.trainingSessions(Config.serverUrl) }
        sessions.value = list
        // For example, three returned sessions produce the found-count text ending in 3.
        msg.value = if (sessions.value.isEmpty()) "Сесій ще немає" else "Знайдено: ${sessions.value.size}"
    } catch (e: Exception) {
        fail(msgError, msg, loading, "Помилка: ${e.message}")
    }
    // Reached after success and after a caught exception, so the loading flag is cleared in both
    // cases.
    loading.value = false
}
