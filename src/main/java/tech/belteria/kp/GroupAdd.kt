/*
 * Adds a group from the name and distance text fields, then clears both fields.
 */
package tech.belteria.kp

import androidx.compose.runtime.MutableState

class GroupAdd(
    private val grpNameState: MutableState<String>,
    private val grpDistState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // A blank name does nothing and leaves both fields as typed.
        if (grpNameState.value.isNotBlank()) {
            // Distance text that is empty or not a number becomes null, e.g. "" → null and "12" →
            // 12.
            Training.putGroup(grpNameState.value, grpDistState.value.toIntOrNull())
            grpNameState.value = ""; grpDistState.value = "" }
    }
}
