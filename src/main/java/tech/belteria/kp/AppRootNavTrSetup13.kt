/*
 * Sets the shared screen state to "tr_setup" each time this callback is invoked.
 */
package tech.belteria.kp

import androidx.compose.runtime.MutableState

internal class AppRootNavTrSetup13(private val screen: MutableState<String>) : () -> Unit {
    override fun invoke() {
        screen.value = "tr_setup"
    }
}
