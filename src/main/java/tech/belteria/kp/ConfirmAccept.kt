/*
 * Runs the pending request's action, then clears the shared confirmation state to null.
 */
package tech.belteria.kp

import androidx.compose.runtime.MutableState

class ConfirmAccept(
    private val req: ConfirmReq,
    private val confirmState: MutableState<ConfirmReq?>
) : () -> Unit {
    override fun invoke() {
        req.action()
        confirmState.value = null
    }
}
