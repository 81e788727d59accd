/*
 * Stores each edit of the password field as typed; trimming happens only on confirm.
 */
package tech.belteria.kp

import androidx.compose.runtime.MutableState

class PwdInputChange(
    private val pwdInputState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        pwdInputState.value = it
    }
}
