package tech.belteria.kp

import androidx.compose.runtime.MutableState

internal class AppRootNavHome12(private val screenDelegate: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // Same effect as the other home callbacks; it overwrites any current screen.
        screenDelegate.value = "home"
    }
}
