/*
 * Stores each edit of the group name text field unchanged.
 */
package tech.belteria.kp

import androidx.compose.runtime.MutableState

class GroupNameChange(
    private val grpNameState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        grpNameState.value = it
    }
}
