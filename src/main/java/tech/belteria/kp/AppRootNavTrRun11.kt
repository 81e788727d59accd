/*
 * Sets the shared screen state to "tr_run" whenever this callback is invoked.
 */
package tech.belteria.kp

import androidx.compose.runtime.MutableState

internal class AppRootNavTrRun11(private val screen: MutableState<String>) : () -> Unit {
    override fun invoke() {
        screen.value = "tr_run"
    }
}
