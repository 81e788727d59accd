/*
 * Opens the password dialog with its input prefilled from the stored password.
 */
package tech.belteria.kp

import androidx.compose.runtime.MutableState

class PwdFill(
    private val pwdInputState: MutableState<String>,
    private val pwdDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        pwdInputState.value = TrainingConfig.pwd
        pwdDialogState.value = true
    }
}
