/*
 * Sets the shared screen state to "setup" whenever this callback is invoked.
 */
package tech.belteria.kp

import androidx.compose.runtime.MutableState

internal class AppRootNavSetup8(private val screen: MutableState<String>) : () -> Unit {
    override fun invoke() {
        screen.value = "setup"
    }
}
