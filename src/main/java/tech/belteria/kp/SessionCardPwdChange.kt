/*
 * Stores each new text value into the shared password state when invoked.
 */
package tech.belteria.kp

import androidx.compose.runtime.MutableState

internal class SessionCardPwdChange(private val pwd: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        pwd.value = it
    }
}
