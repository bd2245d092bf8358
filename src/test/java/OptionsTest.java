import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

// Font, text, display and encoding options, each seen on the page.
public class OptionsTest extends ReaderTest {
    static final int W = 176;

    // Pixels of the text neither black nor white: the system fonts are drawn smoothed, the PNG
    // font is not.
    static int grey(int[] pixels) {
        return W * 160 - count(pixels, 0, 0, 0, W, 160) - count(pixels, 0xFFFFFF, 0, 0, W, 160);
    }

    @Test
    public void fontOptionsChangeThePage() {
        int end = ReaderCanvas.scrollPos;
        int ink = count(screen(), 0, 0, 0, W, 160);
        option(0, 0);
        assertTrue(count(screen(), 0, 0, 0, W, 160) > ink * 5 / 4);
        assertTrue(ReaderCanvas.scrollPos < end);
        option(0, 0);
        assertEquals(end, ReaderCanvas.scrollPos);
        option(0, 1);
        assertTrue(ReaderCanvas.scrollPos < end);
        option(0, 1);
        Set<Integer> pages = new HashSet<>();
        for (int row = 3; row <= 6; row++) {
            option(0, row);
            assertTrue(grey(screen()) > 100);
            pages.add(Arrays.hashCode(text()));
        }
        assertEquals(4, pages.size());
        option(0, 7);
        assertEquals(end, ReaderCanvas.scrollPos);
        assertEquals(0, grey(screen()));
    }

    @Test
    public void textOptionsChangeTheLayout() {
        int end = ReaderCanvas.scrollPos;
        int[] page = text();
        // Word wrap off: lines break inside words, so more text fits.
        option(1, 0);
        assertTrue(ReaderCanvas.scrollPos > end);
        option(1, 0);
        assertEquals(end, ReaderCanvas.scrollPos);
        // Join lines off, skip empty lines off: less text fits.
        for (int row : new int[] {1, 2}) {
            option(1, row);
            assertTrue(ReaderCanvas.scrollPos < end);
            option(1, row);
        }
        // Indent off: the first line starts at the margin, not two spaces in.
        assertEquals(8, leftInk(page, 2, 10));
        option(1, 3);
        assertEquals(2, leftInk(screen(), 2, 10));
        option(1, 3);
        // Justify off: fewer lines reach the right edge.
        int right = count(page, 0, W - 4, 0, W, 160);
        option(1, 4);
        assertTrue(count(screen(), 0, W - 4, 0, W, 160) < right / 2);
        option(1, 4);
        assertTrue(Arrays.equals(page, text()));
        // Single spaces off: the two spaces before a paragraph on the second page stay two.
        press('8');
        int[] second = text();
        option(1, 6);
        assertFalse(Arrays.equals(second, text()));
        // Line spacing 2: less text fits.
        option(1, 5);
        assertEquals(2, ReaderCanvas.optionC);
        press('6');
        answer("1");
        assertTrue(ReaderCanvas.scrollPos < end);
    }

    @Test
    public void displayOptionsChangeThePage() {
        int end = ReaderCanvas.scrollPos;
        assertEquals(2, leftInk(screen(), 0, 160));
        option(2, 0);
        assertEquals(0, leftInk(screen(), 0, 160));
        option(2, 0);
        // Status bar: off gives room for more lines, then top.
        option(2, 1);
        assertTrue(ReaderCanvas.scrollPos > end);
        option(2, 1);
        int bar = ReaderCanvas.barHeight;
        assertEquals(W, count(screen(), 0, 0, bar - 1, W, bar));
        option(2, 1);
        // The down marker takes the bottom right corner of a page that text follows.
        option(2, 3);
        assertTrue(count(screen(), 0, W - 8, 155, W - 2, 163) > 3);
        while (ReaderCanvas.scrollPos < ReaderCanvas.bookFile.size) {
            press('8');
        }
        assertEquals(0, count(screen(), 0, W - 8, 0, W - 2, 163));
        press('6');
        answer("1");
        // The marker after a line broken inside a word (word wrap off to get such lines).
        option(1, 0);
        int[] marked = text();
        option(2, 2);
        assertFalse(Arrays.equals(marked, text()));
        // Invert: light text on dark.
        option(2, 4);
        assertTrue(count(screen(), 0, 0, 0, W, 160) > W * 160 * 3 / 4);
    }

    @Test
    public void coloursAreForTheSystemFontsOnly() {
        menu(1, 2, 6);
        assertEquals(3, ReaderCanvas.state);
        assertEquals(1, ReaderCanvas.backColorIndex);
        toPage();
        option(0, 3);
        option(2, 6);
        assertEquals(2, ReaderCanvas.backColorIndex);
        assertEquals(Common.colorPalette[2], screen()[W * 80] & 0xFFFFFF);
    }

    @Test
    public void theEncodingOfTheBookChangesItsLetters() throws Exception {
        option(0, 3);
        press('4');
        answer("zoë");
        int at = ReaderCanvas.pagePos;
        assertEquals(book().indexOf("Zoë"), at);
        int[] latin = text();
        option(3, 1);
        assertFalse(Arrays.equals(latin, text()));
        // In Windows-1251 the bytes of "Zoë" read "Zoл".
        press('3');
        select(1);
        answer("zoл");
        assertEquals(at, ReaderCanvas.pagePos);
    }
}
