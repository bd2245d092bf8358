import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts MIDlet1 in MicroEmulator's headless mode with reader.jad and drives it as a user does:
// keys through the canvas, OK and Cancel through the commands of its input forms.
public abstract class ReaderTest {
    private static boolean running = false;

    // Starts the reader afresh, with empty record stores.
    @Before
    public void startFresh() {
        if (running) {
            if (MIDlet1.app != null) {
                MIDlet1.quit();
            }
            MIDletBridge.getRecordStoreManager().deleteStores();
        }

        start(jad());
    }

    String jad() {
        return "reader.jad";
    }

    // Starts the reader with the given JAD (the first time) or restarts it, keeping the stores.
    static void start(String jad) {
        if (running) {
            ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        } else {
            Headless.main(new String[] {
                "--rms", "memory", "--appclassloader", "system", "MIDlet1",
                "--propertiesjad", jad
            });
            running = true;
        }

        waitFor("the first page", () -> ReaderCanvas.state == 0 && ReaderCanvas.bookFile != null);
        settle();
    }

    // Quits through the exit path (which saves) and starts again.
    static void restart() {
        MIDlet1.quit();
        start(null);
    }

    // Goes back from the menus to the page.
    static void toPage() {
        while (ReaderCanvas.state == 3) {
            press('3');
        }
    }

    // Selects a row of a menu of Options (0 font, 1 text, 2 display, 3 encoding, 4 auto-scroll)
    // and goes back to the page.
    static void option(int menu, int row) {
        menu(1, menu, row);
        toPage();
    }

    static String book() throws Exception {
        return new String(ReaderCanvas.bookFile.data, 0, ReaderCanvas.bookFile.size, "ISO-8859-1");
    }

    private static long lastKey = 0;

    // Presses each key, a char or a key code, and waits until the reader has acted on it. Keys
    // while reading come 550 ms after the last key, so that page keys do not count as held.
    static void press(int... keys) {
        for (int key : keys) {
            if (ReaderCanvas.state == 0) {
                Common.sleepMillis((int) Math.max(0, lastKey + 550 - System.currentTimeMillis()));
            }
            lastKey = System.currentTimeMillis();
            MIDlet1.mainCanvas.keyPressed(key);
            settle();
        }
    }

    static int keyCode(int gameAction) {
        return MIDlet1.mainCanvas.getKeyCode(gameAction);
    }

    // Answers the input form on screen with the text and OK (or Cancel when text is null).
    static void answer(String text) {
        waitFor("the input form", () -> ReaderCanvas.inputField != null);
        if (text != null) {
            ReaderCanvas.inputField.setString(text);
        }
        MIDlet1.mainCanvas.commandAction(new Command("", text != null ? Command.OK : Command.CANCEL, 1), null);
        settle();
    }

    // Waits until the worker rests (reading, a menu, the status screen or an input form, or the
    // reader has quit): the same state, menu row and position for 150 ms.
    static void settle() {
        String last = "";
        long stable = System.currentTimeMillis();
        long end = stable + 20000;

        while (System.currentTimeMillis() < end && MIDlet1.app != null) {
            String now = ReaderCanvas.state + "/" + ReaderCanvas.subState + "/" + ReaderCanvas.pagePos + "/"
                + ReaderCanvas.scrollPos + "/" + ReaderCanvas.selectedRow + "/" + ReaderCanvas.topRow;
            int state = ReaderCanvas.state;
            if (!now.equals(last) || state != 0 && state != 3 && state != 12 && state != 21) {
                last = now;
                stable = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stable > 150) {
                return;
            }
            Common.sleepMillis(20);
        }
    }

    static void waitFor(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Common.sleepMillis(20);
        }
    }

    // Opens the main menu and selects the rows given, one menu after another.
    static void menu(int... rows) {
        press('1');
        for (int row : rows) {
            select(row);
        }
    }

    // Moves the cursor of the menu on screen to the row and selects it.
    static void select(int row) {
        while (ReaderCanvas.topRow + ReaderCanvas.selectedRow != row) {
            press('8');
        }
        press('1');
    }

    // The screen as ARGB pixels.
    static int[] screen() {
        int w = ReaderCanvas.screenWidth;
        int h = ReaderCanvas.screenHeight;
        int[] pixels = new int[w * h];
        synchronized (ReaderCanvas.buffer) {
            ReaderCanvas.buffer.getRGB(pixels, 0, w, 0, 0, w, h);
        }
        return pixels;
    }

    // The text area of the screen, above the status bar: its first 160 rows.
    static int[] text() {
        return java.util.Arrays.copyOf(screen(), ReaderCanvas.screenWidth * 160);
    }

    // The leftmost column with black pixels in the rows y0..y1.
    static int leftInk(int[] pixels, int y0, int y1) {
        for (int x = 0; x < ReaderCanvas.screenWidth; x++) {
            if (count(pixels, 0, x, y0, x + 1, y1) > 0) {
                return x;
            }
        }
        return -1;
    }

    // Number of pixels of the given colour in the rectangle.
    static int count(int[] pixels, int colour, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if ((pixels[y * ReaderCanvas.screenWidth + x] & 0xFFFFFF) == colour) {
                    n++;
                }
            }
        }
        return n;
    }
}
