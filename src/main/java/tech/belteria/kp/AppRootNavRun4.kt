/*
 * Sets the shared screen state to "run" whenever this callback is invoked.
 */
package tech.belteria.kp

import androidx.compose.runtime.MutableState

internal class AppRootNavRun4(private val screen: MutableState<String>) : () -> Unit {
    override fun invoke() {
        screen.value = "run"
    }
}
