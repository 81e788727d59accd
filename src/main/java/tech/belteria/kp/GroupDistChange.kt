/*
 * Keeps only the digits from edited distance text, e.g. "1a2" becomes "12".
 */
package tech.belteria.kp

import androidx.compose.runtime.MutableState

class GroupDistChange(
    private val grpDistState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        grpDistState.value = it.filter(Char::isDigit)
    }
}
