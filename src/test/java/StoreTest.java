/*
 * Covers the reminder and auto-off timers, pause and resume, what a restart keeps, a bad options
 * store, raw TMyFile stores and tcpManager's decoding. The timers are tested by backdating
 * lastReminderTime and lastInputTime rather than waiting. Restarts go through ReaderTest.restart,
 * whose quit saves the state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;

import org.junit.Test;

// Timers, pause and exit, what the stores keep across a restart, and the codepages.
public class StoreTest extends ReaderTest {
    @Test
    public void remindersAndAutoOffFollowTheirTimers() {
        // Backdating by 31 minutes makes the reminder due. It must advance lastReminderTime by
        // exactly 30 minutes, not set it to now.
        long past = System.currentTimeMillis() - 31 * 60000L;
        ReaderCanvas.lastReminderTime = past;
        waitFor("the reminder", () -> ReaderCanvas.lastReminderTime == past + 30 * 60000L);
        // Auto-off steps 10, 15, 20, off; off keeps the reader open.
        menu(1, 5);
        // The cursor stays on row 5, so each select steps the auto-off value once more.
        select(5);
        select(5);
        assertEquals("Auto-off: off", ReaderCanvas.menuItems[5]);
        toPage();
        // An hour idle with auto-off off must leave the reader running after 1.5 s.
        ReaderCanvas.lastInputTime = System.currentTimeMillis() - 60 * 60000L;
        Common.sleepMillis(1500);
        assertNotNull(MIDlet1.app);
        // One more step moves auto-off past off. Six idle minutes are then enough for the reader
        // to quit by itself.
        menu(1, 5);
        toPage();
        ReaderCanvas.lastInputTime = System.currentTimeMillis() - 6 * 60000L;
        waitFor("the auto-off", () -> MIDlet1.app == null);
    }

    @Test
    public void pauseStopsAutoScrollAndResumeKeepsTheReader() {
        // Auto-scroll runs before the pause, so jumpDigit 0 afterwards shows that pauseApp stopped
        // it.
        press('*');
        ReaderCanvas canvas = MIDlet1.mainCanvas;
        MIDlet1.app.pauseApp();
        assertEquals(0, ReaderCanvas.jumpDigit);
        MIDlet1.app.startApp();
        // Resuming must reuse the same canvas, not build a new one.
        assertSame(canvas, MIDlet1.mainCanvas);
        int page = ReaderCanvas.pagePos;
        Common.sleepMillis(1500);
        assertEquals(page, ReaderCanvas.pagePos);
    }

    @Test
    public void optionsAndEachBooksStateSurviveARestart() {
        // The status bar steps from its default 2 to 0, line spacing goes to 2 and codepage 2 is
        // chosen.
        option(2, 1);
        option(1, 5);
        option(3, 2);
        press('8', '8');
        int page = ReaderCanvas.pagePos;
        press('3');
        // Row 3 of the navigation menu sets bookmark 2 on this page.
        select(3);
        // The help is always read in codepage 0, the book keeps its own.
        menu(3);
        restart();
        assertEquals("resource2:res/book", ReaderCanvas.bookPath);
        assertEquals(0, ReaderCanvas.barMode);
        assertEquals(2, ReaderCanvas.optionC);
        assertEquals(page, ReaderCanvas.pagePos);
        press('3');
        assertEquals("Bookmark 2*", ReaderCanvas.menuItems[3]);
        toPage();
        menu(1, 3);
        // The encoding menu's cursor on row 2 shows that the codepage was kept.
        assertEquals(2, ReaderCanvas.topRow + ReaderCanvas.selectedRow);
    }

    @Test
    public void optionsWithAWrongFirstByteFallBackToTheDefaults() throws Exception {
        option(2, 1);
        MIDlet1.quit();
        TMyFile options = TMyMMCFile.openStore("options.dat");
        // A first byte of 56 must make the reader drop the saved options, so barMode is back to
        // its default 2 and not the 0 just set.
        options.writeByte((byte) 56);
        options.close();
        start(null);
        assertEquals(2, ReaderCanvas.barMode);
    }

    @Test
    public void aStoreReadsBackWhatWasWrittenAndThrowsPastItsEnd() throws Exception {
        TMyFile store = TMyMMCFile.openStore("test");
        try {
            // A new, empty store throws EOFException on its first read.
            store.readByte();
            fail();
        } catch (EOFException expected) {
        }
        store.writeInt(-2);
        store.writeBoolean(true);
        store.close();
        // A second close must not throw.
        store.close();
        // Reopening reads from the start, in the order the values were written.
        store = TMyMMCFile.openStore("test");
        assertEquals(-2, store.readInt());
        assertTrue(store.readBoolean());
        try {
            // Only an int and a boolean were written, so one more int runs past the end.
            store.readInt();
            fail();
        } catch (EOFException expected) {
        }
        store.close();
    }

    @Test
    public void theFourCodepagesReadTheSameByteDifferently() {
        byte[] e9 = {(byte) 0xE9, 'a'};
        String[] read = {"éa", "йa", "Иa", "щa"};
        for (byte codepage = 0; codepage < 4; codepage++) {
            // The same byte 0xE9 followed by 'a' must decode to a different letter in each of
            // codepages 0 to 3. The true flag must give the upper-case form.
            assertEquals(read[codepage], MIDlet1.tcpManager.decodeText(0, false, codepage, e9, 0, 2, false));
            assertEquals(read[codepage].toUpperCase(), MIDlet1.tcpManager.decodeText(0, true, codepage, e9, 0, 2, false));
        }
        // Characters outside the codepages become '?' in a path.
        assertEquals("res/??.txt", MIDlet1.tcpManager.convertPath("res/\u0416\u4e2d.txt"));
    }
}
