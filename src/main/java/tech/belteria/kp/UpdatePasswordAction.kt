/*
 * Copies each incoming string into the shared pwd state, which SubmitAction reads when verifying.
 */
package tech.belteria.kp

import androidx.compose.runtime.MutableState

class UpdatePasswordAction(private val pwd: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        pwd.value = it
    }
}
