/*
 * Closes the password dialog without saving the typed value.
 */
package tech.belteria.kp

import androidx.compose.runtime.MutableState

class PwdDialogClose(
    private val pwdDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        pwdDialogState.value = false
    }
}
