package tech.belteria.kp

import androidx.compose.runtime.MutableState

internal class AppRootNavTrRun11(private val screenDelegate: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // Enters tr_run without checking TrainingConfig, unlike AppRootNavTrainingRoute2.
        screenDelegate.value = "tr_run"
    }
}
