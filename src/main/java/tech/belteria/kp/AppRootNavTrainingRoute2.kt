/*
 * Sets the screen to "tr_run" if TrainingConfig.isReady holds at call time, otherwise to
 * "tr_setup".
 */
package tech.belteria.kp

import androidx.compose.runtime.MutableState

internal class AppRootNavTrainingRoute2(private val screen: MutableState<String>) : () -> Unit {
    override fun invoke() {
        screen.value = if (TrainingConfig.isReady) "tr_run" else "tr_setup"
    }
}
