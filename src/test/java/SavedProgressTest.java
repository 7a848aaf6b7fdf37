/*
 * Checks that saveScores writes names, scores, maxLevel and the sound flag to the BearHighscores
 * record store, and that the next start or loadScores reads them back. The defaults are Player and
 * 100 s for each level and maxLevel 0; a record too short to read gives all of them back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 16: scores, the furthest level and the sound setting kept in the record store. */
public class SavedProgressTest {

    private static void assertDefaults(BearMIDlet midlet) {
        for (int level = 0; level < 6; level++) {
            assertEquals("Player", midlet.names[level]);
            assertEquals(100, midlet.scores[level]);
        }
        assertEquals(0, midlet.maxLevel);
    }

    @Test
    public void progressIsReadBackAtTheNextStart() {
        BearMIDlet midlet = Phone.start();
        assertDefaults(midlet);
        assertFalse(midlet.soundOn);
        midlet.names[4] = "Bo";
        midlet.scores[4] = 33;
        midlet.maxLevel = 4;
        midlet.soundOn = true;
        midlet.saveScores();

        // Unlike start, relaunch keeps the record store, so the next MIDlet reads what was saved
        // once its splash is done.
        BearMIDlet next = Phone.relaunch();
        Phone.skipSplash(next);
        assertEquals("Bo", next.names[4]);
        assertEquals(33, next.scores[4]);
        assertEquals("Player", next.names[3]);
        assertEquals(4, next.maxLevel);
        assertTrue(next.soundOn);
    }

    @Test
    public void aBrokenRecordGivesTheDefaults() throws Exception {
        BearMIDlet midlet = Phone.start();
        midlet.names[0] = "Bo";
        midlet.maxLevel = 3;
        midlet.saveScores();
        // The first name and score, then the record ends.
        RecordStore store = RecordStore.openRecordStore("BearHighscores", true);
        byte[] cut = new byte[] {0, 2, 'B', 'o', 0, 0, 0, 9};
        store.setRecord(1, cut, 0, cut.length);
        store.closeRecordStore();

        // loadScores must drop what it read before the record ran out: Bo and maxLevel 3 give way
        // to the defaults.
        midlet.loadScores();
        assertDefaults(midlet);
    }
}
