/*
 * A callable that removes the Training entry for the card fixed at construction.
 */
package tech.belteria.kp

class RemoveEntryAction(private val card: Long) : () -> Unit {
    override fun invoke() {
        Training.removeEntry(card)
    }
}
