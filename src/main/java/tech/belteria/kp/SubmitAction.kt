/*
 * Checks the chosen feed's password with the server. On success it stores the event id, password
 * and label in Config, saves them and hands control back through onDone. A call first needs a
 * selected index, then runs the network request on the IO dispatcher inside the given scope.
 * Non-OK replies and exceptions become error messages.
 */
package tech.belteria.kp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SubmitAction(
    private val scope: CoroutineScope,
    private val selected: MutableState<Int>,
    private val msgError: MutableState<Boolean>,
    private val msg: MutableState<String>,
    private val feeds: MutableState<List<Api.Feed>>,
    private val loading: MutableState<Boolean>,
    private val activity: MainActivity,
    private val onDone: () -> Unit,
    private val pwd: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val i = selected.value
        // A negative index, which LoadFeedsAction sets after each reload, stops here before
        // loading is touched.
        if (i < 0) { msgError.value = true; msg.value = "Оберіть стрічку"; return }
        val f = feeds.value[i]
        loading.value = true; msg.value = ""; msgError.value = false
        scope.launch {
            try {
                val r = withContext(Dispatchers.IO) {
                    // Trimming lets a reply such as "OK\n" still match.
                    Api.verify(Config.serverUrl, f.eventId, pwd.value).trim()
                }
                if (r == "OK") {
                    Config.eventId = f.eventId
                    Config.password = pwd.value
                    Config.feedLabel = "${f.competition} · ${f.feed}"
                    Config.save(activity)
                    onDone()
                } else {
                    msgError.value = true
                    msg.value = when (r) {
                        "BADPWD" -> "Невірний пароль"
                        "BADCMP" -> "Стрічку не знайдено"
                        else -> "Відповідь: $r"
                    }
                }
            } catch (e: Exception) {
                msgError.value = true; msg.value = "Помилка: ${e.message}"
            }
            // This line is reached after success, rejection and exceptions alike, so the spinner
            // always clears.
            loading.value = false
        }
    }
}
