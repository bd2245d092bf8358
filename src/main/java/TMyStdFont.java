/*
 * Draws book bytes with a MIDP system font by mapping each byte code through a 256-char table. The
 * constructor picks the face, bold style and colours, then builds the table by decoding codes
 * 0..255 through the text codepage manager. drawChars and charsWidth both map bytes through that
 * table first.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// A MIDP system font drawing bytes of the given codepage in colours of Common.colorPalette.
public class TMyStdFont extends TMyFont {
    private Font font;

    // The char of each byte code in the font's codepage.
    private char[] chars;

    public TMyStdFont(int faceStyle, int size, int fontType, byte style,
        boolean fixedWidth, byte codepage, boolean invert, int textIndex,
        int backIndex) {
        super(style, fixedWidth, codepage, invert);
        this.fontType = fontType;
        // Fixed width picks the monospace face; only style 1 adds STYLE_BOLD.
        font = Font.getFont(fixedWidth ? Font.FACE_MONOSPACE : Font.FACE_SYSTEM,
                faceStyle | ((style == 1) ? Font.STYLE_BOLD : 0), size);
        height = font.getHeight();
        invertible = true;

        // Inverting swaps the two palette entries, so textIndex's colour fills the background.
        if (invert) {
            textColor = Common.colorPalette[backIndex];
            backColor = Common.colorPalette[textIndex];
        } else {
            textColor = Common.colorPalette[textIndex];
            backColor = Common.colorPalette[backIndex];
        }

        byte[] codes = new byte[256];

        for (int i = 0; i < 256; i++) {
            codes[i] = (byte) i;
        }

        // chars[n] holds the char of byte code n, e.g. byte 0xC0 reads chars[192].
        chars = MIDlet1.tcpManager.decodeText(0, false, codepage, codes, 0, 256,
                false).toCharArray();
    }

    //==========================================================================
    private char[] toChars(byte[] data, int off, int len) {
        char[] text = new char[len];

        for (int i = 0; i < len; i++) {
            // Masking with 0xFF sends negative bytes to 128..255: (byte)-1 reads chars[255].
            text[i] = chars[data[off + i] & 0xFF];
        }

        return text;
    }

    //==========================================================================
    public void drawChars(Graphics g, int x, int y, byte[] data, int off,
        int len, boolean unusedFlag) {
        g.setFont(font);
        g.setColor(textColor);
        g.drawChars(toChars(data, off, len), 0, len, x, y,
            Graphics.TOP | Graphics.LEFT);
    }

    //==========================================================================
    public int charsWidth(byte[] data, int off, int len) {
        // Measures the same mapped chars that drawChars draws.
        return font.charsWidth(toChars(data, off, len), 0, len);
    }
}
