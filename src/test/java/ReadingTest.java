/*
 * Checks reading through the ReaderTest helpers: the splash before the first page, page turns by
 * digit keys and by the canvas's game-action keys, the end of the book, a held key, auto-scroll
 * timing, the status screen (state 12) and the fallback when no book is loaded. pagePos is the
 * first byte of the page on screen and scrollPos the byte after its end; most assertions compare
 * these two.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Start, turning pages, auto-scroll, the status screen and a book that cannot be opened.
public class ReadingTest extends ReaderTest {
    @Test
    public void startShowsTheSplashThenTheFirstPage() {
        // initMIDlet(true) is called directly, not through start(), so nothing waits and the first
        // screen capture still shows the splash.
        MIDlet1.quit();
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
        int[] splash = screen();
        // The splash's frame runs round the screen's edge; the page's margin is blank there.
        assertEquals(0, splash[88 * ReaderCanvas.screenWidth] & 0xFFFFFF);
        waitFor("the first page", () -> ReaderCanvas.state == 0 && ReaderCanvas.bookFile != null);
        settle();
        assertEquals("resource2:res/book", ReaderCanvas.bookPath);
        assertEquals(0, ReaderCanvas.pagePos);
        assertEquals(0xFFFFFF, screen()[88 * ReaderCanvas.screenWidth] & 0xFFFFFF);
        // A page of text must put more than 500 black pixels into the 176 by 160 text area.
        assertTrue(count(screen(), 0, 0, 0, 176, 160) > 500);
    }

    @Test
    public void pagesTurnForwardAndBackWithoutGapsOrOverlaps() {
        // The start and end of each of six pages are kept, to compare with the pages seen on the
        // way back.
        int[] starts = new int[6];
        int[] ends = new int[6];
        for (int i = 0; i < 6; i++) {
            starts[i] = ReaderCanvas.pagePos;
            ends[i] = ReaderCanvas.scrollPos;
            // Forward turns alternate between key 8 and the DOWN game action. Each new page must
            // start exactly where the last one ended, with no gap and no overlap.
            press(i % 2 == 0 ? '8' : keyCode(javax.microedition.lcdui.Canvas.DOWN));
            assertEquals(ends[i], ReaderCanvas.pagePos);
        }
        // Six pages back, through more pages than the loader keeps, give the same pages.
        for (int i = 5; i >= 0; i--) {
            // Back turns alternate between key 2 and the UP game action. Each must give the same
            // start and end as the way forward.
            press(i % 2 == 0 ? '2' : keyCode(javax.microedition.lcdui.Canvas.UP));
            assertEquals(starts[i], ReaderCanvas.pagePos);
            assertEquals(ends[i], ReaderCanvas.scrollPos);
        }
        // Key 2 on the first page stays at 0.
        press('2');
        assertEquals(0, ReaderCanvas.pagePos);
    }

    @Test
    public void theLastPageEndsTheBookAndStays() {
        int size = ReaderCanvas.bookFile.size;
        // Steps forward until the page's end reaches the book's size.
        while (ReaderCanvas.scrollPos < size) {
            press('8');
        }
        int last = ReaderCanvas.pagePos;
        // Another forward key on the last page changes neither its start nor its end.
        press('8');
        assertEquals(last, ReaderCanvas.pagePos);
        assertEquals(size, ReaderCanvas.scrollPos);
    }

    @Test
    public void holdingAKeySkipsAhead() {
        press('8');
        int second = ReaderCanvas.pagePos;
        press('8');
        int third = ReaderCanvas.pagePos;
        // Back on the first page, with the starts of the second and third pages recorded.
        press('2', '2');
        // A repeat within 500 ms of the press moves 128 bytes more than the page.
        Common.sleepMillis(550);
        MIDlet1.mainCanvas.keyPressed('8');
        MIDlet1.mainCanvas.keyRepeated('8');
        settle();
        // Either result is accepted: 128 bytes past the second page's start or past the third's.
        assertTrue(ReaderCanvas.pagePos == second + 128 || ReaderCanvas.pagePos == third + 128);
    }

    @Test
    public void autoScrollTurnsPagesAtTheSpeedOfItsKey() {
        // Speed 1 steps 1200, 1300 ... 2000, then 100 (1 s a page).
        menu(1, 4);
        // Each press of 1 on row 0 steps speed 1 once. From 1200, eight presses reach 2000 and the
        // ninth wraps to 100.
        for (int i = 0; i < 9; i++) {
            press('1');
        }
        assertEquals("Speed 1: 100", ReaderCanvas.menuItems[0]);
        toPage();
        // Star starts auto-scroll at speed 1, shown by jumpDigit 1.
        press('*');
        assertEquals(1, ReaderCanvas.jumpDigit);
        waitFor("the first turn", () -> ReaderCanvas.pagePos > 0);
        int first = ReaderCanvas.pagePos;
        waitFor("the next turn", () -> ReaderCanvas.pagePos > first);
        settle();
        // 7 puts the next turn off by 3 s.
        int now = ReaderCanvas.pagePos;
        // 1.5 s is more than the 1 s page time but less than the 3 s delay, so the page must not
        // turn.
        press('7');
        Common.sleepMillis(1500);
        assertEquals(now, ReaderCanvas.pagePos);
        // Zero switches to speed 2, and each # moves to the next speed. A # at speed 3 stops the
        // scroll (jumpDigit 0).
        press('0');
        assertEquals(2, ReaderCanvas.jumpDigit);
        press('#');
        assertEquals(3, ReaderCanvas.jumpDigit);
        press('#');
        assertEquals(0, ReaderCanvas.jumpDigit);
        int stopped = ReaderCanvas.pagePos;
        Common.sleepMillis(1500);
        assertEquals(stopped, ReaderCanvas.pagePos);
    }

    @Test
    public void theStatusScreenShowsUntilAKeyIsPressed() {
        press('8');
        int page = ReaderCanvas.pagePos;
        // Turning to the second page first makes the check that the page is kept meaningful. Key 5
        // opens the status screen, state 12.
        press('5');
        assertEquals(12, ReaderCanvas.state);
        // The status screen's hatched frame covers the page's blank margin.
        assertTrue(count(screen(), 0, 0, 20, 2, 150) > 50);
        // Any key closes it without turning the page.
        press('2');
        assertEquals(0, ReaderCanvas.state);
        assertEquals(page, ReaderCanvas.pagePos);
    }

    @Test
    public void aBookThatCannotBeOpenedShowsTheNoFileText() {
        // With bookFile cleared, row 4 of the main menu leads to the no-file text instead of the
        // book.
        ReaderCanvas.bookFile = null;
        menu(4);
        assertEquals("resource:res/nofile.txt", ReaderCanvas.bookPath);
        assertEquals(0, ReaderCanvas.state);
    }
}
