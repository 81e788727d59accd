/*
 * Fetches the feed list on the IO dispatcher and publishes it into Compose state shared with the
 * screen. Each call clears the old message and raises the loading flag, then a launched coroutine
 * stores the list or the exception message and always lowers the flag.
 */
package tech.belteria.kp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoadFeedsAction(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val msg: MutableState<String>,
    private val msgError: MutableState<Boolean>,
    private val feeds: MutableState<List<Api.Feed>>,
    private val selected: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        loading.value = true
        msg.value = ""
        msgError.value = false
        scope.launch {
            try {
                val list = withContext(Dispatchers.IO) { fetchSetupFeeds() }
                feeds.value = list
                // The selection goes back to -1 because an old index may not fit the new list.
                // SubmitAction treats a negative index as no feed chosen.
                selected.value = -1
                msg.value = if (list.isEmpty()) "Стрічок з радіо-КП не знайдено"
                            else "Знайдено стрічок: ${list.size}"
            } catch (e: Exception) {
                msgError.value = true
                msg.value = "Помилка: ${e.message}"
            }
            loading.value = false
        }
    }
}
