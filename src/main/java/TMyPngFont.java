import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// A font drawn from a PNG sheet (a .fnt file) of 16 x 16 cells: the glyph of byte code n lies in
// column n % 16, row n / 16. A glyph is as wide as its last opaque column + 2; an empty cell, as
// the space, half a cell.
public class TMyPngFont extends TMyFont {
    // The sheet, recoloured white when inverted.
    private Image sheet;

    private int cellWidth;

    // Advance of each byte code in pixels.
    private int[] widths = new int[256];

    public TMyPngFont(String path, byte style, boolean fixedWidth, byte codepage,
        boolean invert) throws Exception {
        super(style, fixedWidth, codepage, invert);

        TMyFile file = TMyFile.open(path);
        sheet = Image.createImage(file.data, 0, file.size);

        int w = sheet.getWidth();
        int h = sheet.getHeight();
        cellWidth = w / 16;
        height = h / 16;

        int[] pixels = new int[w * h];
        sheet.getRGB(pixels, 0, w, 0, 0, w, h);

        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] >>> 24) == 0) {
                invertible = true;
            } else {
                int code = (i / w / height) * 16 + (i % w) / cellWidth;
                widths[code] = Math.max(widths[code], (i % w) % cellWidth + 2);
            }

            if (invert) {
                pixels[i] |= 0xFFFFFF;
            }
        }

        int widest = 0;

        for (int code = 0; code < 256; code++) {
            if (widths[code] == 0) {
                widths[code] = cellWidth / 2;
            }

            widest = Math.max(widest, widths[code]);
        }

        for (int code = 0; code < 256; code++) {
            if (fixedWidth) {
                widths[code] = widest;
            }

            // Bold glyphs are drawn twice, 1 pixel apart.
            widths[code] += style;
        }

        if (invert) {
            sheet = Image.createRGBImage(pixels, w, h, true);
            textColor = 0xFFFFFF;
        } else {
            backColor = 0xFFFFFF;
        }
    }

    //==========================================================================
    // True when the font file can be opened.
    public static boolean isAvailable(String path) {
        try {
            TMyFile.open(path);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    //==========================================================================
    public void drawChars(Graphics g, int x, int y, byte[] data, int off,
        int len, boolean unusedFlag) {
        for (int i = off; i < off + len; i++) {
            int code = data[i] & 0xFF;

            for (int dx = 0; dx <= style; dx++) {
                g.drawRegion(sheet, (code % 16) * cellWidth, (code / 16) * height,
                    cellWidth, height, Sprite.TRANS_NONE, x + dx, y,
                    Graphics.TOP | Graphics.LEFT);
            }

            x += widths[code];
        }
    }

    //==========================================================================
    public int charsWidth(byte[] data, int off, int len) {
        int w = 0;

        for (int i = off; i < off + len; i++) {
            w += widths[data[i] & 0xFF];
        }

        return w;
    }
}
