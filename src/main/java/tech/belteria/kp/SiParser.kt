/*
 * Rebuilds frames from chunked bytes: feed appends to a shared buffer, and parse aligns on each
 * 0x02 byte, waits for a whole frame and reports 0xD3 frames as Punch values.
 */
package tech.belteria.kp

class SiParser {
  private var buf = ByteArray(0)
  private fun u(i: Int) = buf[i].toInt() and 0xFF
  fun feed(data: ByteArray, len: Int, onPunch: (Punch) -> Unit) {
    if (len <= 0) return
    buf += data.copyOf(len)
    parse(onPunch)
  }
  private fun parse(onPunch: (Punch) -> Unit) {
    while (true) {
      var p = -1
      for (i in buf.indices) if (u(i) == 0x02) { p = i; break }
      if (p < 0) { if (buf.size > 512) buf = ByteArray(0); return }
      if (p > 0) buf = buf.copyOfRange(p, buf.size)
      if (buf.size < 3) return
      val len = u(2)
      // STX, command, length, data, CRC (2 bytes), ETX
      val total = len + 3 + 2 + 1
      if (buf.size < total) return
      // A wrong end byte marks a false start, so one byte is dropped and the scan repeats.
      if (u(total - 1) != 0x03) { buf = buf.copyOfRange(1, buf.size); continue }
      if (u(1) == 0xD3 && len >= 9) {
        val code = (u(3) shl 8) or u(4)
        val card = ((u(5).toLong() shl 24) or (u(6).toLong() shl 16) or (u(7).toLong() shl 8) or u(8).toLong())
        val td = u(9)
        val t12 = (u(10) shl 8) or u(11)
        // Bit 0 of td adds 43200 s (12 h); t12=3661 gives 01:01:01, or 13:01:01 with the bit set.
        val full = t12 + if (td and 1 == 1) 43200 else 0
        val tss = if (len >= 10) u(12) else 0
        // ds counts tenths of a second; tss counts 1/256 s, so tss=128 adds 5.
        val ds = full * 10 + tss * 10 / 256
        val ts = "%02d:%02d:%02d".format(full / 3600, (full % 3600) / 60, full % 60)
        onPunch(Punch(code, card, ts, ds))
      }
      buf = buf.copyOfRange(total, buf.size)
    }
  }
}
