package tech.belteria.kp

import androidx.compose.runtime.MutableState

internal class AppRootNavAbout9(private val screenDelegate: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // Plain string key; it must be spelled exactly like the other about writers.
        screenDelegate.value = "about"
    }
}
