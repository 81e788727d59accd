/*
 * Holds one punch record: a code, a card number, a time and ds, which defaults to 0.
 */
package tech.belteria.kp

data class Punch(val code: Int, val card: Long, val time: String, val ds: Int = 0)
