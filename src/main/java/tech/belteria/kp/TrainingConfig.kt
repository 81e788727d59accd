/*
 * Holds session settings in process-wide mutable fields. load copies them from private preferences
 * and save writes them back, so changes persist only after save.
 */
package tech.belteria.kp

import android.content.Context

/** Настройка сессии тренировки. Хранится в SharedPreferences. */
object TrainingConfig {
  private const val PREF = "eventokp_tr"
  var sessionId: String = ""
  var sessionName: String = ""
  var pwd: String = ""

  fun load(ctx: Context) {
    val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    sessionId = p.getString("sessionId", "") ?: ""
    sessionName = p.getString("sessionName", "") ?: ""
    pwd = p.getString("pwd", "") ?: ""
  }
  fun save(ctx: Context) {
    ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
      .putString("sessionId", sessionId)
      .putString("sessionName", sessionName)
      .putString("pwd", pwd)
      .apply()
  }
  /**
   * clear also persists the blanked values, so a later load returns them empty.
   */
  fun clear(ctx: Context) { sessionId = ""; sessionName = ""; pwd = ""; save(ctx) }
  val isReady get() = sessionId.isNotBlank()
}
