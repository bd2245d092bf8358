import javax.microedition.lcdui.Graphics;

// A font that draws byte codes 0..255, and strings as their ISO-8859-1 codes.
public abstract class TMyFont {
    // Height of a line of text in pixels.
    public int height;

    // Type of the font (see Common.fontTypes).
    public int fontType;

    // True when the font can be drawn light on dark.
    public boolean invertible;

    // What the font was made with, which the page loader keeps in its settings: bold (1) or plain
    // (0), fixed width, the codepage of the bytes, inverted, and the colours of text and
    // background.
    public byte style;
    public boolean fixedWidth;
    public byte codepage;
    public boolean inverted;
    public int textColor;
    public int backColor;

    protected TMyFont(byte style, boolean fixedWidth, byte codepage, boolean inverted) {
        this.style = style;
        this.fixedWidth = fixedWidth;
        this.codepage = codepage;
        this.inverted = inverted;
    }

    //==========================================================================
    // Draws len byte codes of data from off, the top left corner at x, y. The last argument comes
    // with the callers' form; nothing needs it.
    public abstract void drawChars(Graphics g, int x, int y, byte[] data,
        int off, int len, boolean unusedFlag);

    //==========================================================================
    // Width in pixels of len byte codes of data from off.
    public abstract int charsWidth(byte[] data, int off, int len);

    //==========================================================================
    public void drawString(Graphics g, int x, int y, String s) {
        byte[] codes = Common.encodeString(s);
        drawChars(g, x, y, codes, 0, codes.length, false);
    }

    //==========================================================================
    public int stringWidth(String s) {
        byte[] codes = Common.encodeString(s);

        return charsWidth(codes, 0, codes.length);
    }
}
