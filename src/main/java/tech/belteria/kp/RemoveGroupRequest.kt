/*
 * Asks for confirmation with a prompt naming the group, passing removal of that group by name as
 * the action.
 */
package tech.belteria.kp

class RemoveGroupRequest(
    private val requestConfirm: (String, () -> Unit) -> Unit,
    private val group: Training.Group
) : () -> Unit {
    override fun invoke() {
        requestConfirm("Видалити групу «${group.name}»? Учасників буде відчеплено від неї.") {
            Training.removeGroup(group.name) }
    }
}
