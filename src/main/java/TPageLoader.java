import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Renders pages of ReaderCanvas.bookFile into a few screen-sized slots, and searches the book,
// on a thread of its own. A page is laid out line by line with the text and display options of
// ReaderCanvas; a line depends only on the position it starts at, so that a page laid out
// backward ends exactly where the next one starts.
public class TPageLoader implements Runnable {
    // Progress of a search on the progress bar's scale, 0..70.
    public static int progress = 0;

    // Milliseconds per auto-scroll speed unit.
    public static final int delayUnit = 10;

    private static final int SLOTS = 3;

    // The slots: rendered pages, their graphics, and the bytes each shows (-1 when empty).
    public Image[] images = new Image[SLOTS];
    public Graphics[] graphics = new Graphics[SLOTS];
    public int[] startPos = new int[SLOTS];
    public int[] endPos = new int[SLOTS];

    // The slot of the page asked for last.
    public int current = 0;

    // Position of the last search's hit, -1 when none.
    public int foundPos = -1;

    // What the pages in the slots were made with.
    public Settings settings = new Settings();

    public static class Settings {
        public int fontId;
        public byte codepage;
        public byte fontOption;
        public boolean inverted;
        public boolean layoutFlag;
        public int colorMode;
        public int textColor;
        public int backColor;
    }

    private static final int FORWARD = 1;
    private static final int BACKWARD = 2;
    private static final int SEARCH = 3;

    private int width;
    private int height;
    private TMyFont font;

    // Width of each byte code in the page font.
    private int[] charWidth = new int[256];

    // The job in progress (0 when none), its position and keyword.
    private int job = 0;
    private int jobPos;
    private String keyword;
    private volatile boolean cancelled = false;
    private boolean released = false;
    private TEvent event = new TEvent();

    // When each slot was last made current, to reuse the oldest.
    private int[] used = new int[SLOTS];
    private int useCount = 0;

    // The book's bytes and the option values of the page being laid out.
    private byte[] text;
    private int limit;
    private int textWidth;
    private int spaceWidth;
    private int markerWidth;

    // The line laid out last: its drawn codes and where in text each lies, where it ends, its
    // indent, and how it ended.
    private byte[] line;
    private int[] lineFrom;
    private int lineLength;
    private int lineEnd;
    private int lineIndent;
    private boolean lineEmpty;
    private boolean lineSoft;
    private boolean lineInWord;

    public TPageLoader(int width, int height) {
        this.width = width;
        this.height = height;
        line = new byte[width + 1];
        lineFrom = new int[width + 2];

        for (int i = 0; i < SLOTS; i++) {
            images[i] = Image.createImage(width, height);
            graphics[i] = images[i].getGraphics();
            drop(i);
        }

        new Thread(this).start();
    }

    //==========================================================================
    // Sets the page font (null keeps it) and drops the slots, so that pages are laid out again
    // with the current options.
    public void setFont(TMyFont newFont) {
        reset();

        if (newFont != null) {
            font = newFont;
            settings.fontId = font.fontType;
            settings.codepage = font.codepage;
            settings.fontOption = font.style;
            settings.inverted = font.inverted;
            settings.layoutFlag = font.fixedWidth;
            settings.colorMode = (font instanceof TMyStdFont) ? 0 : 1;
            settings.textColor = font.textColor;
            settings.backColor = font.backColor;

            byte[] code = new byte[1];

            for (int i = 0; i < 256; i++) {
                code[0] = (byte) i;
                charWidth[i] = font.charsWidth(code, 0, 1);
            }
        }
    }

    //==========================================================================
    // Ends the job in progress and drops the slots.
    public synchronized void reset() {
        stop();

        for (int i = 0; i < SLOTS; i++) {
            drop(i);
        }
    }

    //==========================================================================
    // Makes the page that starts at pos current; at or past the end of the book, the last page.
    // Returns false when the page is in a slot already, else starts rendering it.
    public synchronized boolean loadForward(int pos) {
        if (pos > 0 && pos >= ReaderCanvas.bookFile.size) {
            return loadBackward(ReaderCanvas.bookFile.size);
        }

        for (int i = 0; i < SLOTS; i++) {
            if (startPos[i] == pos) {
                makeCurrent(i);

                return false;
            }
        }

        start(FORWARD, pos, null);

        return true;
    }

    //==========================================================================
    // Makes the page that ends at pos current; at 0, the first page. Returns as loadForward.
    public synchronized boolean loadBackward(int pos) {
        if (pos <= 0) {
            return loadForward(0);
        }

        for (int i = 0; i < SLOTS; i++) {
            if (endPos[i] == pos) {
                makeCurrent(i);

                return false;
            }
        }

        start(BACKWARD, pos, null);

        return true;
    }

    //==========================================================================
    // Looks for the keyword from byte from on and leaves foundPos at the hit, or -1.
    public synchronized void search(String keyword, int from) {
        foundPos = -1;
        progress = 0;
        start(SEARCH, from, keyword.toUpperCase());
    }

    //==========================================================================
    public synchronized boolean isReady() {
        return job == 0;
    }

    //==========================================================================
    // Ends the job in progress and waits until it has ended.
    public synchronized void stop() {
        cancelled = true;

        while (job != 0) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    //==========================================================================
    public void restart() {
        stop();
    }

    //==========================================================================
    // Hands out the slot that shows pos, or the current one, and forgets what it held.
    public synchronized int findSlot(int pos) {
        int slot = current;

        for (int i = 0; i < SLOTS; i++) {
            if (startPos[i] <= pos && pos < endPos[i]) {
                slot = i;
            }
        }

        drop(slot);

        return slot;
    }

    //==========================================================================
    // Ends the thread and drops the images.
    public void release() {
        stop();
        released = true;
        event.signal();

        for (int i = 0; i < SLOTS; i++) {
            images[i] = null;
            graphics[i] = null;
        }
    }

    //==========================================================================
    private void start(int kind, int pos, String key) {
        stop();
        cancelled = false;
        job = kind;
        jobPos = pos;
        keyword = key;
        event.signal();
    }

    //==========================================================================
    // Empties a slot, which then is the first to be reused.
    private void drop(int slot) {
        startPos[slot] = -1;
        endPos[slot] = -1;
        used[slot] = 0;
    }

    //==========================================================================
    private void makeCurrent(int slot) {
        current = slot;
        used[slot] = ++useCount;
    }

    //==========================================================================
    public void run() {
        while (!released) {
            event.waitFor(1000);

            int kind;

            synchronized (this) {
                kind = job;
            }

            if (kind == 0) {
                continue;
            }

            text = ReaderCanvas.bookFile.data;

            if (kind == SEARCH) {
                find();
            } else {
                render(kind == FORWARD);
            }

            synchronized (this) {
                job = 0;
                notifyAll();
                MIDlet1.mainCanvas.wakeUp();
            }
        }
    }

    //==========================================================================
    private void find() {
        int size = ReaderCanvas.bookFile.size;
        int chunk = 1024;

        for (int p = jobPos; p < size && !cancelled; p += chunk) {
            progress = (int) ((long) p * 70 / size);

            int hit = MIDlet1.tcpManager.decodeText(0, true, font.codepage, text, p,
                    Math.min(chunk + keyword.length() - 1, size - p), false).indexOf(keyword);

            if (hit >= 0) {
                foundPos = p + hit;

                return;
            }
        }
    }

    //==========================================================================
    // Lays out and draws the page that starts (forward) or ends (backward) at jobPos into the
    // oldest slot, which becomes current.
    private void render(boolean forward) {
        int slot = (current + 1) % SLOTS;

        synchronized (this) {
            for (int i = 0; i < SLOTS; i++) {
                if ((i != current || used[i] == 0) && used[i] < used[slot]) {
                    slot = i;
                }
            }

            drop(slot);
        }

        byte[] marker = ReaderCanvas.markerA;
        int margin = ReaderCanvas.optionI ? 2 : 0;
        int top = margin + ((ReaderCanvas.barMode == 1) ? ReaderCanvas.barHeight : 0);
        int bottom = height - margin -
            ((ReaderCanvas.barMode == 2) ? ReaderCanvas.barHeight : 0);
        int step = font.height + ReaderCanvas.optionC;
        int rows = Math.max(1, (bottom - top - font.height) / step + 1);
        int downWidth = charWidth[ReaderCanvas.downMarker[0] & 0xFF];
        markerWidth = charWidth[marker[0] & 0xFF];
        // The down marker keeps a column of its own at the right.
        textWidth = width - 2 * margin - (ReaderCanvas.optionL ? downWidth : 0);
        spaceWidth = charWidth[' '];

        int start = jobPos;
        limit = ReaderCanvas.bookFile.size;

        if (!forward) {
            // Lays out from the start of a paragraph before jobPos, further back until rows
            // lines lie before it, and starts the page after the line rows lines back.
            limit = jobPos;

            int[] ends = new int[rows + 1];
            int count = 0;

            for (int anchor = jobPos; count <= rows && anchor > 0 && !cancelled;) {
                anchor = paragraphBefore(anchor - 1);
                count = 0;

                for (int p = anchor; p < limit && !cancelled; p = lineEnd) {
                    layoutLine(p);

                    if (!lineEmpty || !ReaderCanvas.optionG) {
                        ends[count++ % (rows + 1)] = lineEnd;
                    }
                }

                start = (count > rows) ? ends[count % (rows + 1)] : anchor;
            }
        }

        Graphics g = graphics[slot];
        g.setClip(0, 0, width, height);
        g.setColor(font.backColor);
        g.fillRect(0, 0, width, height);

        int p = start;
        int y = top;

        for (int row = 0; row < rows && p < limit && !cancelled; p = lineEnd) {
            layoutLine(p);

            if (lineEmpty && ReaderCanvas.optionG) {
                continue;
            }

            int x = drawLine(g, margin + lineIndent, y);

            if (lineInWord && ReaderCanvas.optionK) {
                font.drawChars(g, x, y, marker, 0, 1, false);
            }

            y += step;
            row++;
        }

        if (!forward) {
            p = limit;
        }

        if (ReaderCanvas.optionL && p < ReaderCanvas.bookFile.size) {
            font.drawChars(g, width - margin - downWidth, y - step, ReaderCanvas.downMarker, 0, 1, false);
        }

        synchronized (this) {
            if (!cancelled) {
                startPos[slot] = start;
                endPos[slot] = p;
                makeCurrent(slot);
            }
        }
    }

    //==========================================================================
    // The start of the paragraph that holds position pos (0 at the start of the book).
    private int paragraphBefore(int pos) {
        while (pos > 0 && !paragraphStart(pos)) {
            pos--;
        }

        return pos;
    }

    //==========================================================================
    private boolean paragraphStart(int pos) {
        return pos == 0 || (text[pos - 1] == '\n' && hardBreak(pos - 1));
    }

    //==========================================================================
    // True when the line break at pos ends a paragraph. Joined lines end one only at an empty
    // line or before a line that starts with a space or tab.
    private boolean hardBreak(int pos) {
        if (!ReaderCanvas.optionF || pos + 1 >= limit) {
            return true;
        }

        int c = text[pos + 1];
        int before = pos - 1;

        while (before >= 0 && text[before] == '\r') {
            before--;
        }

        return c == ' ' || c == '\t' || c == '\r' || c == '\n' || before < 0 ||
        text[before] == '\n';
    }

    //==========================================================================
    // True for the chars that a line may break at or after: spaces, tabs, CR, joined breaks.
    private boolean blank(int pos) {
        int c = text[pos];

        return c == ' ' || c == '\t' || c == '\r' || (c == '\n' && !hardBreak(pos));
    }

    //==========================================================================
    // Lays out the line that starts at pos: the codes to draw in line, where it ends in lineEnd.
    private void layoutLine(int pos) {
        boolean paragraph = paragraphStart(pos);
        int i = pos;

        // A line within a paragraph starts at its first word.
        while (!paragraph && i < limit && blank(i)) {
            i++;
        }

        lineLength = 0;
        lineIndent = (paragraph && ReaderCanvas.optionH) ? 2 * spaceWidth : 0;
        lineSoft = false;
        lineInWord = false;
        lineEmpty = true;

        int x = lineIndent;
        int lastSpace = -1;
        int afterSpace = i;

        for (;; i++) {
            if (i >= limit) {
                lineEnd = limit;

                break;
            }

            byte c = text[i];

            if (c == '\r') {
                continue;
            }

            if (c == '\n' && hardBreak(i)) {
                lineEnd = i + 1;

                break;
            }

            if (c == '\n' || c == '\t') {
                c = ' ';
            }

            if (c == ' ' && ReaderCanvas.optionM && lineLength > 0 &&
                    line[lineLength - 1] == ' ') {
                continue;
            }

            lineEmpty = false;

            int w = charWidth[c & 0xFF];

            if ((x + w > textWidth || lineLength == line.length) && lineLength > 0) {
                lineSoft = true;

                if (c == ' ') {
                    lineEnd = i + 1;
                } else if (ReaderCanvas.optionE && lastSpace > 0) {
                    lineLength = lastSpace;
                    lineEnd = afterSpace;
                } else {
                    // A line broken inside a word leaves room for markerA after it.
                    lineFrom[lineLength] = i;

                    while (ReaderCanvas.optionK && lineLength > 1 &&
                            line[lineLength - 1] != ' ' && x + markerWidth > textWidth) {
                        x -= charWidth[line[--lineLength] & 0xFF];
                    }

                    lineInWord = line[lineLength - 1] != ' ';
                    lineEnd = lineFrom[lineLength];
                }

                break;
            }

            lineFrom[lineLength] = i;
            line[lineLength++] = c;
            x += w;

            if (c == ' ') {
                lastSpace = lineLength - 1;
                afterSpace = i + 1;
            }
        }

        // Trailing spaces of a broken line are not drawn.
        while (lineSoft && lineLength > 0 && line[lineLength - 1] == ' ') {
            lineLength--;
        }
    }

    //==========================================================================
    // Draws the line laid out last word by word, its spaces stretched to the text width when
    // justified and the line was broken inside a paragraph. Leading spaces keep their width.
    // Returns where the line ends.
    private int drawLine(Graphics g, int x, int y) {
        int first = 0;

        while (first < lineLength && line[first] == ' ') {
            first++;
        }

        x += first * spaceWidth;

        int spaces = 0;

        for (int i = first; i < lineLength; i++) {
            if (line[i] == ' ') {
                spaces++;
            }
        }

        int right = textWidth - ((lineInWord && ReaderCanvas.optionK) ? markerWidth : 0);
        int extra = (ReaderCanvas.optionD && lineSoft && spaces > 0) ?
            (right - lineIndent - font.charsWidth(line, 0, lineLength)) : 0;
        int word = first;
        int space = 0;

        for (int i = first; i <= lineLength; i++) {
            if (i == lineLength || line[i] == ' ') {
                font.drawChars(g, x, y, line, word, i - word, false);
                x += font.charsWidth(line, word, i - word);

                if (i < lineLength) {
                    x += spaceWidth + extra / spaces + ((space++ < extra % spaces) ? 1 : 0);
                }

                word = i + 1;
            }
        }

        return x;
    }
}
