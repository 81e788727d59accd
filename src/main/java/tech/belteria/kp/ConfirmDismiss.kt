/*
 * Cancels a pending confirmation by clearing the shared state without running its action.
 */
package tech.belteria.kp

import androidx.compose.runtime.MutableState

class ConfirmDismiss(
    private val confirmState: MutableState<ConfirmReq?>
) : () -> Unit {
    override fun invoke() {
        confirmState.value = null
    }
}
