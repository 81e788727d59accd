/*
 * Sets the shared screen state to "about" whenever this callback is invoked.
 */
package tech.belteria.kp

import androidx.compose.runtime.MutableState

internal class AppRootNavAbout5(private val screen: MutableState<String>) : () -> Unit {
    override fun invoke() {
        screen.value = "about"
    }
}
