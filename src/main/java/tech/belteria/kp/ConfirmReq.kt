/*
 * Pairs a confirmation message with the action to run once it is confirmed.
 */
package tech.belteria.kp

data class ConfirmReq(val msg: String, val action: () -> Unit)
