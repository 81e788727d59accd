/*
 * Unit tests of the Training singleton without any screen. They cover recording punches, loading
 * and merging session data from the server, the dirty flag around sync, and the ranked rows built
 * by trainingRows. Times are in tenths of a second after midnight. Each test starts from init on
 * the application context, followed by clearAll.
 */
package tech.belteria.kp

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.belteria.kp.stubs.StubServer
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class TrainingTest {
    @Before fun reset() { Training.init(ApplicationProvider.getApplicationContext()); Training.clearAll() }

    @Test fun recordStartsFinishesRepeatsAndTimesAcrossMidnight() {
        // 863900 tenths is 23:59:50, and the finish at 100 is 00:00:10. That gives 864000 - 863900
        // + 100 = 200 tenths across midnight.
        assertEquals("старт", Training.record(1, 863900))
        assertEquals("повтор", Training.record(1, 863900))
        assertEquals("фініш", Training.record(1, 100))
        assertEquals("повтор", Training.record(1, 500))
        assertEquals(Training.Run(1, 863900, 100), Training.runs[1])
        assertEquals(200, Training.elapsedDs(Training.runs[1]))
        assertEquals(300, Training.elapsedDs(Training.Run(2, 100, 400)))
        assertNull(Training.elapsedDs(Training.Run(2, 100, null)))
        assertTrue(Training.dirty)
    }

    @Test fun pullReplacesTheLogAndMergeKeepsLocalWork() {
        Training.putGroup("Своя", null); Training.record(9, 10)
        Training.loadFromServer(JSONObject("""{"groups":[{"name":" ","distance_m":1},{"name":"A","distance_m":null}],
            "entries":[{"card":"x1","name":"Bad"},{"card":"7","name":"Ann","group":"A","athlete_id":null}],
            "runs":[{"card":"7","start_at":null},{"card":"8","start_at":10,"finish_at":null}]}"""))
        // The blank-named group is dropped, and the local group and run are replaced, not kept.
        assertEquals(listOf(Training.Group("A", null)), Training.groups.toList())
        // Card "x1" is not a number, so that entry is dropped.
        assertEquals(setOf(7L), Training.roster.keys)
        // Card 7's run has no start, so only card 8's run is kept.
        assertEquals(mapOf(8L to Training.Run(8, 10, null)), Training.runs.toMap())
        assertFalse(Training.dirty)
        Training.putEntry(Training.Entry(5, "Своя", null, null))
        Training.mergeFromServer(JSONObject("""{"groups":[{"name":"A","distance_m":2000},{"name":"B"}],
            "entries":[{"card":"7","name":"","group":"B"}],"runs":[]}"""))
        assertEquals(listOf(Training.Group("A", 2000), Training.Group("B", null)), Training.groups.toList())
        // An empty incoming name keeps the local "Ann", while the group follows the server.
        assertEquals(Training.Entry(7, "Ann", "B", null), Training.roster[7])
        assertEquals(setOf(5L, 7L), Training.roster.keys)
        // An empty runs list leaves the local runs alone.
        assertEquals(setOf(8L), Training.runs.keys)
        assertTrue(Training.dirty)
    }

    @Test fun syncClearsDirtyOnlyOnOkAndKeepsAnEditMadeInFlight() {
        val server = StubServer(JSONObject("""{"sessions":[{"id":"s1","password":"p"}]}"""))
        try {
            Training.putGroup("A", null)
            // An unknown path gets a 404 from the stub, which sync reports as "ERR" and keeps in
            // syncError.
            assertEquals("ERR", Training.sync(server.url + "/none", "s1", "p"))
            assertEquals("ERR", Training.syncError)
            assertTrue(Training.dirty)
            thread { Training.sync(server.url, "s1", "p") }.join()
            Training.putGroup("B", null)
            // The sync thread is joined before the edit, but whatever it handed to the main looper
            // only runs here, after putGroup("B"). Dirty must still be true afterwards.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("", Training.syncError)
            assertTrue(Training.dirty)
            assertEquals("OK", Training.sync(server.url, "s1", "p"))
            assertFalse(Training.dirty)
        } finally { server.stop() }
    }

    @Test fun rowsGoByGroupThenFinishTimeWithRanks() {
        Training.putGroup("A", 2000); Training.putGroup("B", null)
        fun run(card: Long, name: String?, group: String?, start: Int?, finish: Int?) {
            if (name != null) Training.putEntry(Training.Entry(card, name, group, null))
            start?.let { Training.record(card, it) }; finish?.let { Training.record(card, it) }
        }
        run(1, "Bo", "B", 0, 50); run(2, "Ann", "A", 0, 300); run(3, "Cy", "A", 100, 300)
        run(4, "Dan", "A", 0, null); run(5, "Al", "A", null, null); run(6, "Ed", "A", 0, 200)
        run(7, "Zed", null, 0, 10); run(8, null, null, 0, 5); run(9, "Ola", "Видалена", 0, 20)
        // In group A, cards 3 and 6 both took 200 and share rank 1, and card 2 took 300 and gets
        // rank 3. Unfinished card 4 and runless card 5 follow without a rank. Cards with no entry,
        // no group, or a group not in the list fall under "Без групи".
        assertEquals(listOf(TrRow.Head("A", 2000), TrRow.Line(3, 1), TrRow.Line(6, 1), TrRow.Line(2, 3),
            TrRow.Line(4, null), TrRow.Line(5, null), TrRow.Head("B", null), TrRow.Line(1, 1),
            TrRow.Head("Без групи", null), TrRow.Line(8, 1), TrRow.Line(7, 2), TrRow.Line(9, 3)), trainingRows())
    }
}
