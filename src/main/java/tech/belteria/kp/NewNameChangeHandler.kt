/*
 * Callback that writes each string it receives, such as field input, into newName through
 * setNewName.
 */
package tech.belteria.kp

import androidx.compose.runtime.MutableState

internal class NewNameChangeHandler(
    private val newName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setNewName(newName, it)
    }
}
