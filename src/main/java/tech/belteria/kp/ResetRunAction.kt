/*
 * A callable that resets the Training run for the card fixed at construction.
 */
package tech.belteria.kp

class ResetRunAction(private val card: Long) : () -> Unit {
    override fun invoke() {
        Training.resetRun(card)
    }
}
