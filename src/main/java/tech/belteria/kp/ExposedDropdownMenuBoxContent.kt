/*
 * Renders a read-only text field that shows the selected group and anchors a dropdown listing a
 * "none" item followed by one item per entry in Training.groups. The selection and the menu's
 * open/closed flag live in two MutableState holders supplied by the caller. The field, the dismiss
 * handler and every item's click handler read or write those holders through helper objects.
 */
package tech.belteria.kp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class ExposedDropdownMenuBoxContent(
    private val selGroup: MutableState<String?>,
    private val grpMenuOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun ExposedDropdownMenuBoxScope.invoke() {
        // The field is readOnly, so its text follows selGroup only, and a null selection shows as
        // an empty string; menuAnchor ties the menu's position to this field.
        OutlinedTextField(
            value = selGroupValue(selGroup) ?: "",
            onValueChange = GroupFieldChangeIgnored,
            readOnly = true,
            label = GroupFieldLabel(),
            placeholder = GroupFieldPlaceholder(),
            trailingIcon = GroupMenuIcon(grpMenuOpen),
            modifier = Modifier.menuAnchor().fillMaxWidth(),
        )
        // remember keeps one dismiss handler instance across recompositions instead of allocating
        // a new one each time.
        ExposedDropdownMenu(
            expanded = grpMenuOpenValue(grpMenuOpen),
            onDismissRequest = remember { GroupMenuDismiss(grpMenuOpen) },
        ) {
            DropdownMenuItem(
                text = GroupMenuNoneLabel(),
                onClick = remember { DropdownItemAction(selGroup, grpMenuOpen) },
            )
            for (g in Training.groups) {
                // remember keyed by g builds each item's click handler once and rebuilds it only
                // when the group in that slot changes.
                DropdownMenuItem(
                    text = GroupItemContent(g),
                    onClick = remember(g) { GroupItemClick(g, selGroup, grpMenuOpen) },
                )
            }
        }
    }
}
