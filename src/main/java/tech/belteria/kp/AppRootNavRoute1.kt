package tech.belteria.kp

import androidx.compose.runtime.MutableState

/**
 * Goes to run only once Config reports ready, otherwise to setup.
 */
internal class AppRootNavRoute1(private val screenDelegate: MutableState<String>) : () -> Unit {
    override fun invoke() {
        screenDelegate.value = if (Config.isReady) "run" else "setup"
    }
}
