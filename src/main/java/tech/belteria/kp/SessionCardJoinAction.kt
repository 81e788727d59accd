/*
 * When invoked, passes the password state's value, read at click time, to onJoin.
 */
package tech.belteria.kp

import androidx.compose.runtime.MutableState

internal class SessionCardJoinAction(
    private val onJoin: (String) -> Unit,
    private val pwd: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onJoin(pwd.value)
    }
}
