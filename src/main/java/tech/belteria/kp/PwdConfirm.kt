/*
 * Saves the trimmed password from the dialog, closes the dialog, and starts a background sync with
 * the stored session.
 */
package tech.belteria.kp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PwdConfirm(
    private val activity: MainActivity,
    private val scope: CoroutineScope,
    private val pwdInputState: MutableState<String>,
    private val pwdDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        TrainingConfig.pwd = pwdInputState.value.trim()
        TrainingConfig.save(activity)
        // The previous sync error is cleared before the new attempt.
        Training.syncError = ""
        pwdDialogState.value = false
        // Sync runs on the IO dispatcher, and any exception it throws is swallowed.
        scope.launch { try { withContext(Dispatchers.IO) {
            Training.sync(Config.serverUrl, TrainingConfig.sessionId, TrainingConfig.pwd) } }
        catch (_: Exception) { } }
    }
}
