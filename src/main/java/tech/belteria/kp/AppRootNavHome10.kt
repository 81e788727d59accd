/*
 * Sets the shared screen state to "home" whenever this callback is invoked.
 */
package tech.belteria.kp

import androidx.compose.runtime.MutableState

internal class AppRootNavHome10(private val screen: MutableState<String>) : () -> Unit {
    override fun invoke() {
        screen.value = "home"
    }
}
