/*
 * Drives the main menu (key 1) and the navigation menu (key 3) through the ReaderTest helpers, and
 * checks bookPath, pagePos, state and menuItems after each step. Key 6 opens the go-to-page form
 * and key 4 searches, both answered through answer(). Each test starts with empty stores, so every
 * position starts at byte 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The main menu and the navigation menu: go to page, search, bookmarks, furthest position.
public class MenuTest extends ReaderTest {
    @Test
    public void theMainMenuShowsHelpOpensTheBookAgainAndExits() {
        // Two pages forward give a non-zero position, so the later checks show that leaving the
        // help returns to this page and not to 0.
        press('8', '8');
        int page = ReaderCanvas.pagePos;
        menu(3);
        assertEquals("resource:res/rmhelp.txt", ReaderCanvas.bookPath);
        assertEquals(0, ReaderCanvas.pagePos);
        menu(0);
        assertEquals("resource2:res/book", ReaderCanvas.bookPath);
        assertEquals(page, ReaderCanvas.pagePos);
        menu(4);
        assertEquals(0, ReaderCanvas.state);
        assertEquals(page, ReaderCanvas.pagePos);
        menu(5);
        waitFor("the exit", () -> MIDlet1.app == null);
    }

    @Test
    public void goToPageMovesToItsFirstByteAndIgnoresNoNumber() {
        press('6');
        // Page 3 must land on byte 256, its first byte.
        answer("3");
        assertEquals(256, ReaderCanvas.pagePos);
        press('6');
        // A null text sends Cancel.
        answer(null);
        assertEquals(256, ReaderCanvas.pagePos);
        press('6');
        // An empty text with OK goes back to reading without moving.
        answer("");
        assertEquals(0, ReaderCanvas.state);
        assertEquals(256, ReaderCanvas.pagePos);
    }

    @Test
    public void searchFindsEachHitInTurnThenStartsOver() throws Exception {
        // ISO-8859-1 maps one byte to one char, so indexOf in this string gives byte offsets
        // comparable with pagePos.
        String book = book();
        press('4');
        // The upper-case query must still land on the lower-case hits.
        answer("HARBOUR");
        // Each press of 4 must move to the next hit in book order. The press after the last hit is
        // the one the next assertion checks.
        for (int hit = book.indexOf("harbour"); hit >= 0; hit = book.indexOf("harbour", hit + 1)) {
            assertEquals(hit, ReaderCanvas.pagePos);
            press('4');
        }
        // Past the last hit nothing is found and the page stays; the next search starts over.
        assertEquals(book.lastIndexOf("harbour"), ReaderCanvas.pagePos);
        press('4');
        assertEquals(book.indexOf("harbour"), ReaderCanvas.pagePos);
        // Row 1 of the navigation menu starts a new search. The page must stay on the first hit.
        press('3');
        select(1);
        answer("lighthouses");
        assertEquals(book.indexOf("harbour"), ReaderCanvas.pagePos);
    }

    @Test
    public void bookmarksAndTheFurthestPositionAreGoneBackTo() {
        press('8', '8');
        int marked = ReaderCanvas.pagePos;
        // In the navigation menu 1 sets the bookmark on the cursor, 3 goes to it.
        press('3');
        // Row 2 is "Bookmark 1". Choosing it returns to reading.
        select(2);
        assertEquals(0, ReaderCanvas.state);
        press('8');
        int furthest = ReaderCanvas.pagePos;
        // Three pages back from the third page reach the start.
        press('2', '2', '2');
        assertEquals(0, ReaderCanvas.pagePos);
        press('3');
        // The star marks a bookmark that has been set. Bookmark 2 has none.
        assertEquals("Bookmark 1*", ReaderCanvas.menuItems[2]);
        assertEquals("Bookmark 2", ReaderCanvas.menuItems[3]);
        // Two presses of 8 move the cursor down to row 2, and 3 then goes to that bookmark.
        press('8', '8', '3');
        assertEquals(marked, ReaderCanvas.pagePos);
        press('3');
        // Row 7 goes back to the furthest position reached, one page past the bookmark.
        select(7);
        assertEquals(furthest, ReaderCanvas.pagePos);
    }
}
