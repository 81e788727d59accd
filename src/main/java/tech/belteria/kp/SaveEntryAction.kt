/*
 * Turns the form's chip, name and group into a Training entry, stores it, then resets the form.
 */
package tech.belteria.kp

import androidx.compose.runtime.MutableState

internal class SaveEntryAction(
    private val chip: MutableState<String>,
    private val name: MutableState<String>,
    private val selGroup: MutableState<String?>,
    private val lookupMsg: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Empty or non-numeric chip text, such as "12a", returns here, storing nothing and leaving
        // all fields intact.
        val ch = chipValue(chip).toLongOrNull() ?: return
        Training.putEntry(
            Training.Entry(
                ch,
                nameValue(name).trim(),
                selGroupValue(selGroup),
                null,
            ),
        )
        // The form is cleared only after putEntry returns normally.
        setChip(chip, ""); setName(name, ""); setSelGroup(selGroup, null); setLookupMsg(lookupMsg, "")
    }
}
