/*
 * Feeds frames built by Dongle.frame to SiParser and collects the punches it reports. The tests
 * check reassembly across reads, rejection of bad frames and the PM bit.
 */
package tech.belteria.kp

import org.junit.Assert.assertEquals
import org.junit.Test
import tech.belteria.kp.stubs.Dongle

class SiParserTest {
    private val punches = mutableListOf<Punch>()
    private val parser = SiParser()
    private fun feed(b: ByteArray) = parser.feed(b, b.size) { punches.add(it) }

    @Test fun frameSplitOverTwoReadsGivesOnePunchAfterTheSecond() {
        val f = Dongle.frame(31, 8001234, 36000)
        // The first 7 bytes end inside the card number, so nothing can be reported yet.
        feed(f.copyOfRange(0, 7))
        assertEquals(0, punches.size)
        feed(f.copyOfRange(7, f.size))
        assertEquals(listOf(Punch(31, 8001234, "10:00:00", 360000)), punches)
    }

    @Test fun badEndAndOtherCommandsAreSkipped() {
        val bad = Dongle.frame(31, 1, 100).also { it[it.size - 1] = 0x7F }
        val other = Dongle.frame(32, 2, 200).also { it[1] = 0xE5.toByte() }
        feed(bad + other + Dongle.frame(33, 3, 300))
        assertEquals(listOf(33 to 3L), punches.map { it.code to it.card })
    }

    @Test fun pmBitAdds12Hours() {
        // 46800 s is sent as 3600 with the PM bit set, giving 13:00:00. Card 16777217 sets the
        // card's top byte to 1.
        feed(Dongle.frame(100, 16777217, 46800) + Dongle.frame(100, 5, 43199))
        assertEquals(listOf(Punch(100, 16777217, "13:00:00", 468000), Punch(100, 5, "11:59:59", 431990)), punches)
    }
}
