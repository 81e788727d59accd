/*
 * On each invocation, routes the screen to "run" if Config.isReady is true, otherwise to "setup".
 */
package tech.belteria.kp

import androidx.compose.runtime.MutableState

internal class AppRootNavRoute1(private val screen: MutableState<String>) : () -> Unit {
    override fun invoke() {
        screen.value = if (Config.isReady) "run" else "setup"
    }
}
