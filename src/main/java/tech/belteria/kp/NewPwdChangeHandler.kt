/*
 * Callback that writes each received string into newPwd through setNewPwd.
 */
package tech.belteria.kp

import androidx.compose.runtime.MutableState

internal class NewPwdChangeHandler(
    private val newPwd: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setNewPwd(newPwd, it)
    }
}
