/*
 * A row is either a named head or a card line.
 */
package tech.belteria.kp

sealed interface TrRow {
  data class Head(val name: String, val distance: Int?) : TrRow
  data class Line(val card: Long, val rank: Int?) : TrRow
}
