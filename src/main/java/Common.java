import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

// This class implements general supplementary functions (char encoding,
// reading of resources, showing of dialogs and so on).
public class Common {
    // Size of the message box.
    public static int boxWidth, boxHeight;

    // Font information array:
    // 0..3 - standard fonts,
    // 4.. further fonts loaded from .PNG.
    //
    // Font file names information array. Names of .PNG fonts are taken from
    // the font1, font2, ... application properties.
    public static String[] fontNames;

    // Font file types information array.
    public static int[] fontTypes;

    // Array specifying whether the font is loaded or not
    // (applies only to .PNG fonts).
    public static boolean[] fontLoaded;

    // Number of available fonts.
    public static int fontCount;

    // Number of the last .PNG font read from application properties.
    public static int lastFontIndex;

    public static String[] commandLabels;

    public static boolean appendFlag = false;

    // Default font when proper one could not be loaded.
    private static TMyFont defaultFont;

    // Text messages (strings) used in the program.
    public static String[] strings;

    // If true, phone has color display.
    public static boolean colorDisplay;

    // File extensions.
    private static String[] extNames = new String[4];

    // If true screen is ON, otherwise is OFF.
    private static boolean screenOn = false;

    // Low memory device flag, ~ when total memory < 300Kb.
    private static boolean lowMemory;

    // Specifies that problems were during font loading phase and fallback
    // font was used.
    public static boolean fontFallback;

    // If true, then ISO-8859-1 encoded strings are supported on this phone.
    private static boolean encodingSupported;

    // Key codes read from the KEYALIAS application properties.
    private static int[] keyAliasCodes = new int[10];

    // Key codes to which aliased code are mapped.
    private static int[] keyMappedCodes = new int[10];

    // Basic color palette.
    public final static int[] colorPalette = {
        0x000000, 0xFFFFFF, 0x800000, 0x008000,
        0x808000, 0x000080, 0x800080, 0x008080,
        0x808080, 0xC0C0C0, 0xFF0000, 0x00FF00,
        0xFFFF00, 0x0000FF, 0xFF00FF, 0x00FFFF
    };

    public static int tickCount = 0;

    Common() {
        // Test if encoded strings are supported.
        encodingSupported = true;

        //test for encoding support
        try {
            // A byte above 127 is decoded as ISO-8859-1. If the platform lacks that encoding, the
            // exception clears encodingSupported, and decodeString and encodeString then use the
            // platform default.
            byte[] ensureIsoLatinCodec = new byte[1];
            ensureIsoLatinCodec[0] = (byte)178;
            String s = new String(ensureIsoLatinCodec, 0, 1, "ISO-8859-1");
            if (s == null) {
                throw new Exception();
            }
        } catch (Exception e) {
            encodingSupported = false;
        }

        // Try to read key alias mapping data.
        for (int i = 0; i < 10; i++) {
            // Sentinel for an absent or unparsable KEYALIAS property. That slot keeps this value
            // unless a number is read.
            keyAliasCodes[i] = -99999;

            try {
                // Reads properties KEYALIAS0 to KEYALIAS9. A non-numeric value throws
                // NumberFormatException, which is ignored.
                String s = MIDlet1.app.getAppProperty("KEYALIAS" + i);
                if (s != null) {
                    keyAliasCodes[i] = Integer.valueOf(s.trim()).intValue();
                }
            } catch (Exception e) {
                //ignore
            }
        }

        // Key code to which aliased code will be mapped.
        keyMappedCodes[0] = Canvas.KEY_NUM1;
        // Aliases work in pairs: slots 0 and 1 map to KEY_NUM1, 2 and 3 to KEY_NUM3, 4 and 5 to
        // KEY_NUM5, 6 and 7 to KEY_NUM2, 8 and 9 to KEY_NUM8.
        keyMappedCodes[1] = Canvas.KEY_NUM1;

        keyMappedCodes[2] = Canvas.KEY_NUM3;
        keyMappedCodes[3] = Canvas.KEY_NUM3;

        keyMappedCodes[4] = Canvas.KEY_NUM5;
        keyMappedCodes[5] = Canvas.KEY_NUM5;

        keyMappedCodes[6] = Canvas.KEY_NUM2;
        keyMappedCodes[7] = Canvas.KEY_NUM2;

        keyMappedCodes[8] = Canvas.KEY_NUM8;
        keyMappedCodes[9] = Canvas.KEY_NUM8;

        // Extensions to use.
        extNames[0] = ".txt";
        extNames[1] = ".pdb";
        extNames[2] = ".prc";
        extNames[3] = ".zip";

        // totalMemory is the heap currently granted. Below 300000 bytes, runGcIfLowMemory calls
        // System.gc before large allocations.
        lowMemory = (Runtime.getRuntime().totalMemory() < 300000);

        // Needs MIDlet1.app, set in the MIDlet1 constructor. drawMarkers draws colour swatches
        // only when this is true.
        colorDisplay = Display.getDisplay(MIDlet1.app).isColor();

        // Any failure in loadStrings is ignored, so construction still completes without
        // res/rm.dat.
        try {
            loadStrings();
        } catch (Exception e) {
        }
    }

    //==========================================================================
    // Mapping of keys via aliases.
    public final static int mapKeyAlias(int i) {
        // The first matching slot wins, so a code listed in two properties maps by the lower
        // index. A code with no alias gives -1.
        for (int j = 0; j < 10; j++) {
            if (keyAliasCodes[j] == i) {
                return keyMappedCodes[j];
            }
        }

        return -1;
    }

    //==========================================================================
    // Utility function to round up to nearest integer that is divisible by 8.
    public static int roundUp8(int n) {
        // Example: 13 gives (20 / 8) * 8 = 16, and 16 stays 16.
        return ((n + 7) / 8) * 8;
    }

    //==========================================================================
    // Append suffix to string.
    public static String appendSuffix(String p, boolean a) {
        // strings[9] for true, strings[10] for false, so loadStrings must have succeeded.
        if (a) {
            return p + strings[9];
        } else {
            return p + strings[10];
        }
    }

    //==========================================================================
    // Initialization of font information array.
    public static void initFonts(TMyFont defaultFontSupplied) {
        // Returned by createFont when every other attempt throws.
        defaultFont = defaultFontSupplied;

        commandLabels = new String[40];

        // Font file names information array.
        fontNames = new String[20];

        // Font file types information array.
        fontTypes = new int[20];

        // Array specifying whether the font is loaded or not
        // (applies only to .PNG fonts).
        fontLoaded = new boolean[20];

        // Determine heights of standard system fonts.
        int h8 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            Font.SIZE_SMALL).getHeight();
        // Names show each height minus 2, e.g. a medium font 16 pixels high is listed as Std 14.
        int h12 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            Font.SIZE_MEDIUM).getHeight();
        int h16 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            Font.SIZE_LARGE).getHeight();

        runGcIfLowMemory();

        // Standard fonts.
        fontNames[0] = "Std " + (h8 - 2);
        fontTypes[0] = 5;
        fontLoaded[0] = true;

        fontNames[1] = "Std " + (h8 - 2) + "(Bold)";
        fontTypes[1] = 6;
        fontLoaded[1] = true;

        fontNames[2] = "Std " + (h12 - 2);
        fontTypes[2] = 7;
        fontLoaded[2] = true;

        fontNames[3] = "Std " + (h16 - 2);
        fontTypes[3] = 8;
        fontLoaded[3] = true;

        fontCount = 4;
        // Keeps 5 only when no font1 property exists. Otherwise it ends as the zero-based number
        // of the last .PNG font read.
        lastFontIndex = 5;

        // Non-standard fonts.
        for (int i = 0; i <= 4; i++) {
            // Properties font1 to font5 are read in order, and the loop stops at the first missing
            // one, so font1 with font3 loads only font1. They fill slots 4..8.
            String s = MIDlet1.app.getAppProperty("font" + (i + 1));

            if (s == null) {
                break;
            } else {
                fontNames[4 + i] = s;
                // Types 0..4 route these entries to the .PNG branch of createFont, and 5..8 are
                // the system fonts, so the two ranges must stay apart.
                fontTypes[4 + i] = i;
                lastFontIndex = i;
                // Only checks that the file exists. The font itself is built by createFont.
                fontLoaded[4 + i] = TMyPngFont.isAvailable(
                        "resource:res/" + fontNames[4 + i] + ".fnt");
                fontCount++;
            }
        }
    }

    //==========================================================================
    // Create font, either standard or loaded from .PNG according to font index.
    //
    // Parameters:
    //   indexSelected  index in fontNames[], fontTypes[] and fontLoaded[]
    //   styleSelected,
    //   typeSelected   passed on to the font constructor
    //
    public static TMyFont createFont(int indexSelected, byte styleSelected,
        byte typeSelected) {
        TMyFont F;
        fontFallback = false;

        try {
            // An index outside 0..19 throws, and the outer catch returns defaultFont.
            switch (fontTypes[indexSelected]) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:

                // Loadable .PNG fonts.
                try {
                    F = new TMyPngFont("resource:res/" +
                            fontNames[indexSelected] + ".fnt",
                            styleSelected, ReaderCanvas.optionN,
                            typeSelected, ReaderCanvas.optionJ);

                    // Remember the font type.
                    F.fontType = fontTypes[indexSelected];
                } catch (Exception e) {
                    // The fallback passes 0 and 1 where the regular cases pass
                    // ReaderCanvas.textColorIndex and backColorIndex.
                    fontFallback = true;
                    F = new TMyStdFont(Font.STYLE_PLAIN, Font.SIZE_SMALL,
                            5, styleSelected,
                            ReaderCanvas.optionN, typeSelected,
                            ReaderCanvas.optionJ, 0, 1);
                }

                break;

            case 5:
                // The third argument repeats the case type. Keep cases 5..8 in step with the
                // fontTypes set by initFonts.
                F = new TMyStdFont(Font.STYLE_PLAIN, Font.SIZE_SMALL,
                        5, styleSelected,
                        ReaderCanvas.optionN, typeSelected,
                        ReaderCanvas.optionJ,
                        ReaderCanvas.textColorIndex,
                        ReaderCanvas.backColorIndex);

                break;

            case 6:
                F = new TMyStdFont(Font.STYLE_BOLD, Font.SIZE_SMALL,
                        6, styleSelected,
                        ReaderCanvas.optionN, typeSelected,
                        ReaderCanvas.optionJ,
                        ReaderCanvas.textColorIndex,
                        ReaderCanvas.backColorIndex);

                break;

            case 7:
                F = new TMyStdFont(Font.STYLE_PLAIN, Font.SIZE_MEDIUM,
                        7, styleSelected,
                        ReaderCanvas.optionN, typeSelected,
                        ReaderCanvas.optionJ,
                        ReaderCanvas.textColorIndex,
                        ReaderCanvas.backColorIndex);

                break;

            case 8:
                F = new TMyStdFont(Font.STYLE_PLAIN, Font.SIZE_LARGE,
                        8, styleSelected,
                        ReaderCanvas.optionN, typeSelected,
                        ReaderCanvas.optionJ,
                        ReaderCanvas.textColorIndex,
                        ReaderCanvas.backColorIndex);

                break;

            // Reached only for types above 8, which initFonts never assigns. The name is used
            // without the resource prefix and .fnt suffix.
            default:

                // Font loaded by its plain name.
                try {
                    F = new TMyPngFont(fontNames[indexSelected],
                            styleSelected, ReaderCanvas.optionN,
                            typeSelected, ReaderCanvas.optionJ);
                } catch (Exception e) {
                    fontFallback = true;
                    F = new TMyStdFont(Font.STYLE_PLAIN, Font.SIZE_SMALL,
                            5, styleSelected,
                            ReaderCanvas.optionN, typeSelected,
                            ReaderCanvas.optionJ, 0, 1);
                }
            }
        } catch (Exception e) {
            // Catches what the inner fallbacks do not, such as a bad index. fontFallback stays
            // false on this path.
            F = defaultFont;
        }

        return F;
    }

    //==========================================================================
    // Returns font index by given font type.
    public static int findFontIndex(int ftype) {
        // Only the first fontCount slots are searched, and the first match is returned.
        for (int i = 0; i < fontCount; i++) {
            if (fontTypes[i] == ftype) {
                return i;
            }
        }

        return -1;
    }

    //==========================================================================
    // Set the 'Screen is ON' flag.
    public static void setScreenOn(boolean flag) {
        if (screenOn == flag) {
            return;
        }

        screenOn = flag;
    }

//==========================================================================
// Returns string representation of current time.
    public static String getTimeString() {
        Calendar cal = Calendar.getInstance();
        int s = cal.get(Calendar.SECOND);
        int m = cal.get(Calendar.MINUTE);
        int h = cal.get(Calendar.HOUR_OF_DAY);

        // Minutes and seconds are padded to two digits and hours are not, e.g. 9, 5, 7 give 9, 05
        // and 07 joined by strings[11].
        if ((m < 10) && (s < 10)) {
            return "" + h + strings[11] + "0" + m + strings[11] + "0" + s;
        } else if (m < 10) {
            return "" + h + strings[11] + "0" + m + strings[11] + s;
        } else if (s < 10) {
            return "" + h + strings[11] + m + strings[11] + "0" + s;
        } else {
            return "" + h + strings[11] + m + strings[11] + s;
        }
    }

//==========================================================================
// Open a resource file for input. The class resource is tried first,
// then the "resource:" connector.
    public static final InputStream openResource(String name)
        throws IOException {
        InputStream myistream;

        try {
            // A null stream is turned into an exception so the resource connector is tried next.
            // An IOException from that connector goes to the caller.
            myistream = MIDlet1.app.getClass().getResourceAsStream(name);

            if (myistream == null) {
                throw new Exception();
            }
        } catch (Exception e) {
            myistream = Connector.openInputStream("resource:" + name);
        }

        return (myistream);
    }

    //==========================================================================
    // Decodes string from array of bytes using ISO-8859-1 encoding.
    public final static String decodeString(byte[] textBytes, int offset,
        int length) {
        String s;

        // Returns null when ISO-8859-1 decoding throws. Before the constructor runs,
        // encodingSupported is false and the platform default is used.
        if (encodingSupported) {
            try {
                s = new String(textBytes, offset, length, "ISO-8859-1");
            } catch (Exception e) {
                s = null;
            }
        } else {
            s = new String(textBytes, offset, length);
        }

        return s;
    }

    //==========================================================================
    // Encodes string to array of bytes using ISO-8859-1 encoding.
    public final static byte[] encodeString(String s) {
        byte[] ba;

        // Returns null when ISO-8859-1 encoding throws. Otherwise it yields one byte per
        // character.
        if (encodingSupported) {
            try {
                ba = s.getBytes("ISO-8859-1");
            } catch (Exception e) {
                ba = null;
            }
        } else {
            ba = s.getBytes();
        }

        return ba;
    }

    //==========================================================================
    // Loading of messages to show to user.
    public final static void loadStrings() throws Exception {
        runGcIfLowMemory();
        // Layout of res/rm.dat is 125 records, each one length byte followed by that many bytes.
        // The buffer holds 100 bytes, so every length must be 0..100.
        strings = new String[125];

        // Opened after strings is allocated, so if the file is missing strings still has 125
        // entries, all null. A file that ends early throws EOFException, and the strings not
        // yet read stay null.
        DataInputStream f = new DataInputStream(openResource("res/rm.dat"));

        byte[] temp = new byte[100];
        byte len = 0;

        for (int i = 0; i < 125; i++) {
            // Read string length.
            len = f.readByte();

            // Read next string, however many reads the stream takes to give it.
            f.readFully(temp, 0, len);
            strings[i] = decodeString(temp, 0, len);
        }

        f.close();
    }

    //==========================================================================
    // Show requested text input screen to user.
    // Parameters:
    // text - name of editable value
    // inputType - TextField constraints
    public static void showTextInput(String text, int inputType,
        String editText, byte userActivityId) {
        // state and inputMode are set before the form is shown, so both are in place
        // when mainCanvas receives OK or Cancel.
        ReaderCanvas.state = 21;

        runGcIfLowMemory();

        Form form = new Form(MIDlet1.tcpManager.decodeText(0,
                    false, (byte)0, encodeString(text), 0, text.length(), false));

        form.addCommand(new Command(strings[64], Command.OK, 1));
        form.addCommand(new Command(strings[65], Command.CANCEL, 2));

        ReaderCanvas.inputField = new TextField("", "", 100, inputType);
        form.append(ReaderCanvas.inputField);

        // setString throws IllegalArgumentException when editText exceeds 100 characters or breaks
        // inputType, and the field then starts empty.
        try {
            ReaderCanvas.inputField.setString(editText);
        } catch (Exception e) {
            ReaderCanvas.inputField.setString("");
        }

        ReaderCanvas.choiceGroup = null;
        ReaderCanvas.inputMode = userActivityId;
        form.setCommandListener(MIDlet1.mainCanvas);
        Display.getDisplay(MIDlet1.app).setCurrent(form);
    }

    //==========================================================================
    // Set of routines for message boxes and progress bars.
    // Lines of a message are separated by "|".

    //-------------------------------------------------------------------------
    // Supplementary function: calculate number of lines in message.
    private final static int countLines(String caption) {
        int lineCount = 1;
        int cutIndex = 0;

        // Counts the '|' separators plus one, e.g. "a|b|c" gives 3. The test is > 0, so a '|' at
        // index 0 stops the count and a leading '|' adds no line.
        while ((cutIndex = caption.indexOf('|', cutIndex)) > 0) {
            cutIndex++;
            lineCount++;
        }

        return lineCount;
    }

    //-------------------------------------------------------------------------
    // From given text get specified line.
    private final static String getLineAt(String caption, int n) {
        int lineCount = 0;
        int cutIndex = 0;
        int startIndex = 0;

        // Line numbers start at 0: "a|b|c" with n 1 gives "b". When n is past the last line,
        // indexOf returns -1, cutIndex becomes 0 and the loop ends with null.
        do {
            cutIndex = caption.indexOf('|', cutIndex);

            if (lineCount == n) {
                if (cutIndex == -1) {
                    cutIndex = caption.length();
                }

                return caption.substring(startIndex, cutIndex);
            }

            lineCount++;
            cutIndex++;
            startIndex = cutIndex;
        } while (cutIndex > 0);

        return null;
    }

    //==========================================================================
    // Shows on screen specified message.
    public final static void showMessage(String caption) {
        int height;
        int x;
        int y;

        // All drawing into the shared screen image holds its lock. The repaint is requested only
        // after the lock is released, because serviceRepaints blocks until paint has run.
        synchronized (ReaderCanvas.buffer) {
            height = boxHeight;
            int lineCount = countLines(caption);

            // Multiline messages get a box sized by the number of lines.
            if (lineCount > 1) {
                // One line keeps the preset boxHeight. More lines take font height per line plus
                // 5, e.g. 3 lines of a 12-pixel font give 41. The width always stays boxWidth.
                height = (ReaderCanvas.font.height * lineCount) + (3 + 2);
            }

            x = (ReaderCanvas.screenWidth - boxWidth) / 2;
            y = (ReaderCanvas.screenHeight - height) / 2;
            ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
            ReaderCanvas.bufferGraphics.setGrayScale(255);
            // The outline drawn later with drawRect and size minus 1 spans exactly boxWidth by
            // height pixels. The fill is one pixel smaller and lies inside it.
            ReaderCanvas.bufferGraphics.fillRect(x, y, boxWidth - 1, height - 1);
            ReaderCanvas.bufferGraphics.setGrayScale(0);

            for (int i = 0; i < lineCount; i++) {
                String line = getLineAt(caption, i);

                ReaderCanvas.font.drawString(ReaderCanvas.bufferGraphics,
                    (x + ((boxWidth - ReaderCanvas.font.stringWidth(line)) / 2)),
                    (y + 3 + (i * ReaderCanvas.font.height)), line);
            }

            ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
            ReaderCanvas.bufferGraphics.drawRect(x, y, boxWidth - 1, height - 1);
        }

        repaintRegion(x, y, boxWidth, height);
    }

    //==========================================================================
    // Display default message.
    public final static void showDefaultMessage() {
        showMessage(strings[30]);
    }

    //==========================================================================
    // UI support function - displays progress bar. If done is 0 then only
    // progress bar is displayed - without Kb number. A negative percentStatus
    // draws a small moving marker instead of a filled bar.
    public static void drawProgressBar(int percentStatus, int done, int total) {
        final int X = (ReaderCanvas.screenWidth - boxWidth) / 2;
        final int Y = (ReaderCanvas.screenHeight / 2) + 9;
        String temp;
        synchronized (ReaderCanvas.buffer) {
            ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
            ReaderCanvas.bufferGraphics.setGrayScale(255);
            ReaderCanvas.bufferGraphics.fillRect(X, Y, boxWidth - 1, boxHeight - 1);
            ReaderCanvas.bufferGraphics.setGrayScale(0);
            ReaderCanvas.bufferGraphics.drawRect(X, Y, boxWidth - 1, boxHeight - 1);
            ReaderCanvas.bufferGraphics.setGrayScale(0);

            // Scale is 1..70. With boxWidth 104 the inner width is 100, so 35 fills 50 pixels.
            if (percentStatus > 0) {
                // The bar is full at 70.
                ReaderCanvas.bufferGraphics.fillRect(X + 2, Y + 2,
                    (boxWidth - 4) * percentStatus / 70,
                    boxHeight - 4);
            } else if (percentStatus != 0) {
                // A negative value draws a 4-pixel marker instead of a bar. With boxWidth 104 and
                // -35, x is 96 * 35 / 70 = 48.
                int x = (boxWidth - 4 - 4) * -percentStatus / 70;
                ReaderCanvas.bufferGraphics.fillRect(X + x + 2, Y + 2, 4, boxHeight - 4);
            }

            // Show progress as 'done/total'+'Kb'.
            if (done > 0) {
                if (total > 0) {
                    temp = Integer.toString(done) + "/" +
                        Integer.toString(total) + "Kb";
                } else {
                    temp = Integer.toString(done) + "Kb";
                }

                ReaderCanvas.font.drawString(ReaderCanvas.bufferGraphics,
                    (X + ((boxWidth - ReaderCanvas.font.stringWidth(temp)) / 2)),
                    (Y + 3), temp);
            }
        }

        repaintScreen();
    }

    //==========================================================================
    // Calculate index where cutting should start.
    public final static int getScrollIndex(String subString, int maxLength,
        int maxWidth) {
        // Returns how many leading characters of subString fit in maxWidth, or -1 while nothing
        // needs scrolling. Each call moves the shared scrollOffset by at most one step. While the
        // text overflows, the offset grows by one every 470 ms. Once the rest fits, the next step
        // resets it to 0 and holds the start for 1470 ms.
        int i;
        boolean startOfString = true;

        // Callers pass the full text length, and subString starts at scrollOffset, so i starts at
        // subString's length.
        i = maxLength - ReaderCanvas.scrollOffset;

        while (ReaderCanvas.font.stringWidth(subString.substring(0, i)) >
                maxWidth) {
            i--;
            startOfString = false;
        }

        if (startOfString && (ReaderCanvas.scrollOffset == 0)) {
            //do not scroll
            return -1;
        }

        final long now = System.currentTimeMillis();

        if (ReaderCanvas.nextScrollTime < now) {
            if (startOfString) {
                ReaderCanvas.scrollOffset = 0;
                ReaderCanvas.nextScrollTime = now + 1470; //pause before scrolling
            } else {
                ReaderCanvas.scrollOffset++;
                ReaderCanvas.nextScrollTime = now + 470;
            }
        }

        return i;
    }

    //==========================================================================
    // Draw detailed status screen.
    public static void drawStatusScreen() {
        int y;
        String temp;
        // The gray argument is an RGB value, so 0 fills with black before the white hatch lines
        // are drawn.
        fillImageBackground(ReaderCanvas.buffer, ReaderCanvas.bufferGraphics, 0);
        ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
        ReaderCanvas.bufferGraphics.setGrayScale(255);

        //draw hatched pattern
        for (y = 0; y < ReaderCanvas.screenHeight + 10; y += 10) {
            for (int x = -10; x < ReaderCanvas.screenWidth; x += 2) {
                ReaderCanvas.bufferGraphics.drawLine(x, y, x + 10, y + 10);
            }
        }

        ReaderCanvas.bufferGraphics.setGrayScale(255);
        // The white panel leaves a 3-pixel hatched frame. The outline uses size minus 7 so it lies
        // on the panel's outer row and column.
        ReaderCanvas.bufferGraphics.fillRect(0 + 3, 0 + 3, ReaderCanvas.screenWidth - 6,
            ReaderCanvas.screenHeight - 6);
        ReaderCanvas.bufferGraphics.setGrayScale(0);
        ReaderCanvas.bufferGraphics.drawRect(0 + 3, 0 + 3, ReaderCanvas.screenWidth - 7,
            ReaderCanvas.screenHeight - 7);

        final String nowTime = strings[66] + getTimeString();
        ReaderCanvas.font.drawString(ReaderCanvas.bufferGraphics,
            ((ReaderCanvas.screenWidth - ReaderCanvas.font.stringWidth(nowTime)) / 2),
            3 + 2, nowTime);

        ReaderCanvas.bufferGraphics.setGrayScale(0);
        ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
        ReaderCanvas.bufferGraphics.drawLine(0 + 4, 3 + 2 + ReaderCanvas.font.height,
            ReaderCanvas.screenWidth - 4, 3 + 2 + ReaderCanvas.font.height);

        // Line step and top offset; a smaller step when the screen is too low.
        int step = 14;
        // Worked example: with screenHeight 128, top is (128 - 91) / 2 = 18 and the first line
        // starts at y 27. A screen lower than 90 pixels gives a negative top and switches to step
        // 7 with the smaller reserve, e.g. 80 gives top 13.
        int top = (ReaderCanvas.screenHeight - 4 - 74 - 2 - 11) / 2;

        if (top < 0) {
            step = 7;
            top = (ReaderCanvas.screenHeight - 4 - 37 - 2 - 11) / 2;
        }

        y = 9 + top;
        temp = strings[67];
        ReaderCanvas.font.drawString(ReaderCanvas.bufferGraphics,
            ((ReaderCanvas.screenWidth - ReaderCanvas.font.stringWidth(temp)) / 2) + 1,
            y, temp);
        y += step;

        // Width available for the title, e.g. 165 on a 176-pixel screen.
        int maxLength = (((ReaderCanvas.screenWidth - 6) - 5));

        String bookTitle =
            MIDlet1.app.getAppProperty("BookTitle") +
            "," +
            MIDlet1.app.getAppProperty("BookPart");

        int W1 = ReaderCanvas.font.stringWidth(bookTitle);

        if (W1 <= maxLength) {
            ReaderCanvas.font.drawString(ReaderCanvas.bufferGraphics,
                ((ReaderCanvas.screenWidth - W1) / 2) + 1,
                y, bookTitle);
        } else {
            // Text does not fit, so it is scrolled.
            int maxCharsFit;

            final int W = bookTitle.length();

            // scrollOffset is shared and may be left over from a longer text. It is reset when
            // past the last character so substring stays in range.
            if (ReaderCanvas.scrollOffset > W - 1) {
                ReaderCanvas.scrollOffset = 0;
            }

            final String subString = bookTitle.substring(ReaderCanvas.scrollOffset, W);

            maxCharsFit = getScrollIndex(subString, W, maxLength);

            if (maxCharsFit != -1) {
                ReaderCanvas.font.drawString(ReaderCanvas.bufferGraphics, 6,
                    y, subString.substring(0, maxCharsFit));
            }
        }

        //...pageN/total
        y += step;
        y++;
        // Pages are 128-byte units counted from 1: position 300 in a 1000-byte book shows 3/8.
        temp = strings[68] +
            (ReaderCanvas.pagePos / 128 + 1) + "/" +
            (ReaderCanvas.bookFile.size / 128 + 1);
        ReaderCanvas.font.drawString(ReaderCanvas.bufferGraphics,
            ((ReaderCanvas.screenWidth - ReaderCanvas.font.stringWidth(temp)) / 2),
            y, temp);

        y += step;

        long percentRead;

        if (ReaderCanvas.bookFile.size > 0) {
            // Hundredths of a percent, counting the current 128-byte page as already read:
            // position 300 in a 1000-byte book gives 4280, shown as 42, strings[91], 80. The value
            // is capped at 10000, and an empty book shows 100.
            percentRead = (ReaderCanvas.pagePos + 128) * 10000L /
                ReaderCanvas.bookFile.size;

            if (percentRead > 10000L) {
                percentRead = 10000L;
            }
        } else {
            percentRead = 10000L;
        }

        temp = strings[90] + (percentRead / 100L) + strings[91] +
            (percentRead % 100L) + "%";
        ReaderCanvas.font.drawString(ReaderCanvas.bufferGraphics,
            ((ReaderCanvas.screenWidth - ReaderCanvas.font.stringWidth(temp)) / 2),
            y, temp);

        y += step;
        y++;
        // Size in Kb rounded up, e.g. 1025 bytes shows 2.
        temp = strings[69] + ((ReaderCanvas.bookFile.size + 1023) / 1024) + "Kb";
        ReaderCanvas.font.drawString(ReaderCanvas.bufferGraphics,
            ((ReaderCanvas.screenWidth - ReaderCanvas.font.stringWidth(temp)) / 2),
            y, temp);

        y += step;

        repaintScreen();
    }

    //==========================================================================
    // Return gray for current text color when calling string drawing routines
    // (i.e. call setGrayScale(getForegroundGray()) before drawString() ).
    public final static int getForegroundGray() {
        if (ReaderCanvas.optionJ) {
            return 255;
        }

        return 0;
    }

    //==========================================================================
    // Return gray for current background color
    // (i.e. call setGrayScale(getBackgroundGray()) before fillRect() ).
    public final static int getBackgroundGray() {
        if (ReaderCanvas.optionJ) {
            return 0;
        }

        return 255;
    }

    //==========================================================================
    // Returns the status bar label of the Display menu.
    public final static String getStatusLabel() {
        // Any status other than 1 or 2 uses strings[10], the same text appendSuffix adds for
        // false.
        if (ReaderCanvas.barMode == 1) {
            return (strings[45] + strings[92]);
        } else if (ReaderCanvas.barMode == 2) {
            return (strings[45] + strings[93]);
        } else {
            return (strings[45] + strings[10]);
        }
    }

    //==========================================================================
    // Perform GC if device has little memory.
    public final static void runGcIfLowMemory() {
        if (lowMemory) {
            System.gc();
        }
    }

    //==========================================================================
    // Sleep for a while in milliseconds.
    public final static void sleepMillis(int sleepTimeMS) {
        try {
            // An interruption ends the sleep early without notice.
            Thread.sleep(sleepTimeMS);
        } catch (Exception e) {
        }
    }

    //==========================================================================
    // Checks timers and shows timer based messages on the screen.
    public final static void checkTimers() {
        long now = System.currentTimeMillis();
        final long lockTime = ReaderCanvas.lastInputTime +
            (ReaderCanvas.optionA * 1000 * 60);

        // After the lock time the message is redrawn on every call, and 10 seconds later the
        // application closes. optionA is in minutes.
        if (ReaderCanvas.optionA > 0) {
            if (lockTime < now) {
                showMessage(strings[62]);
            }

            if (lockTime + 10000 < now) {
                ReaderCanvas.requestQuit();
            }
        }

        long interval = ReaderCanvas.optionB * 60 * 1000;

        // lastReminderTime advances by one interval per reminder, not to now, so after a long gap
        // reminders repeat on following calls until it catches up. An interval of 0 disables them.
        if (ReaderCanvas.lastReminderTime + interval < now && ReaderCanvas.optionB != 0) {
            ReaderCanvas.lastReminderTime += interval;
            showMessage(strings[63]);
        }

        // optionA is in minutes. Only the flag in setScreenOn is cleared here.
        if (ReaderCanvas.keepScreenOn == 0 &&
                now > ReaderCanvas.lastInputTime + (ReaderCanvas.optionA * 1000 * 60)) {
            Common.setScreenOn(false);
        }
    }

    //==========================================================================
    // Draws the box of a key label at specified position.
    public final static void drawLabelBox(Graphics graphics, int yTop) {
        graphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
        graphics.setGrayScale(255);
        graphics.fillRect((ReaderCanvas.screenWidth - 1 - ReaderCanvas.labelWidth),
            (yTop + 1), ReaderCanvas.labelWidth - 3, (ReaderCanvas.font.height + 1));
        graphics.setGrayScale(0);
        graphics.drawRect((ReaderCanvas.screenWidth - 2 - ReaderCanvas.labelWidth), (yTop),
            (ReaderCanvas.labelWidth - 2), (ReaderCanvas.font.height + 2));
        // Besides the box, one line is drawn below it and one to its right.
        graphics.drawLine((ReaderCanvas.screenWidth - 1 - ReaderCanvas.labelWidth),
            (yTop + 3 + ReaderCanvas.font.height), (ReaderCanvas.screenWidth - 6),
            (yTop + 3 + ReaderCanvas.font.height));
        graphics.drawLine((ReaderCanvas.screenWidth - 3), (yTop), (ReaderCanvas.screenWidth - 3),
            (yTop + (ReaderCanvas.font.height)));
        graphics.drawLine((ReaderCanvas.screenWidth - 5), (yTop) + 1 + ReaderCanvas.font.height,
            (ReaderCanvas.screenWidth - 5), (yTop) + 1 + ReaderCanvas.font.height);
    }

    //==========================================================================
    // Supplementary function to draw color markers next to menu lines 5 and 6.
    // This works only in menu mode 6 on color displays.
    private final static void drawMarkers() {
        if (!((ReaderCanvas.subState == 6) && colorDisplay)) {
            return;
        }

        for (int i = 0; (i < ReaderCanvas.visibleRows) &&
            (i + ReaderCanvas.topRow < ReaderCanvas.menuItems.length); i++) {
            // Draw using color.
            boolean colored = false;

            if (i + ReaderCanvas.topRow == 5) {
                // textColorIndex and backColorIndex must be 0..15 to index colorPalette.
                ReaderCanvas.bufferGraphics.setColor(colorPalette[ReaderCanvas.textColorIndex]);
                colored = true;
            }

            if (i + ReaderCanvas.topRow == 6) {
                ReaderCanvas.bufferGraphics.setColor(colorPalette[ReaderCanvas.backColorIndex]);
                colored = true;
            }

            if (!colored) {
                continue;
            }

            ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);

            // The swatch is a square of font.height + 1 pixels, 6 pixels inside panelWidth. Rows
            // are font.height + 1 apart, as in drawCursor.
            int posX = ReaderCanvas.panelWidth - ReaderCanvas.font.height - 4 - 2;
            int posY = (8 + ReaderCanvas.font.height) + (i * (ReaderCanvas.font.height + 1)) -
                1;

            // Draw filled color box with a black border.
            ReaderCanvas.bufferGraphics.fillRect(posX, posY, ReaderCanvas.font.height + 1,
                ReaderCanvas.font.height + 1);

            // The border is black even with inverted colours.
            ReaderCanvas.bufferGraphics.setGrayScale(0);
            ReaderCanvas.bufferGraphics.drawRect(posX - 1, posY - 1, ReaderCanvas.font.height + 2,
                ReaderCanvas.font.height + 2);
        }
    }

    //==========================================================================
    // Draws highlight, does not clear other lines.
    public final static void drawCursor(int foregroundGray) {
        synchronized (ReaderCanvas.buffer) {
            ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
            ReaderCanvas.bufferGraphics.setGrayScale(foregroundGray);

            // Outline only. With font.height 12 and selectedRow 2, the top edge is 7 + 12 + 26 -
            // 1 = 44.
            ReaderCanvas.bufferGraphics.drawRect(4, 7 + ReaderCanvas.font.height +
                (ReaderCanvas.font.height + 1) * ReaderCanvas.selectedRow - 1,
                ReaderCanvas.panelWidth - 7 - 1, ReaderCanvas.font.height + 1 + 1);

            // On the last visible row a single black pixel is drawn near the bottom right.
            if (ReaderCanvas.selectedRow == (ReaderCanvas.visibleRows - 1)) {
                ReaderCanvas.bufferGraphics.setClip(0, 0, ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
                ReaderCanvas.bufferGraphics.setGrayScale(0);

                ReaderCanvas.bufferGraphics.drawLine(ReaderCanvas.panelWidth - 1 - 3,
                    ReaderCanvas.screenHeight - 4 - 1, ReaderCanvas.panelWidth - 1 -
                    3, ReaderCanvas.screenHeight - 4 - 1);
            }

            drawMarkers();
        }
    }

    //==========================================================================
    // Fills image with solid color graphics.
    public final static void fillImageBackground(Image imageToFill,
        Graphics imageGraphics, int gray) {
        // gray is split as 0xRRGGBB, so 0 is black and 0xFFFFFF white.
        int w = imageToFill.getWidth();
        int h = imageToFill.getHeight();

        imageGraphics.setColor((gray >> 16) & 0xFF, (gray >> 8) & 0xFF,
            gray & 0xFF);

        imageGraphics.setClip(0, 0, w, h);
        imageGraphics.fillRect(0, 0, w, h);
    }

    //==========================================================================
    // Repaints the indicated part of the Canvas and waits until it is done.
    public final static void repaintRegion(int x, int y, int width, int height) {
        MIDlet1.mainCanvas.repaint(x, y, width, height);
        MIDlet1.mainCanvas.serviceRepaints();
    }

    //==========================================================================
    // Repaints the whole Canvas and waits until it is done.
    public final static void repaintScreen() {
        MIDlet1.mainCanvas.repaint();
        MIDlet1.mainCanvas.serviceRepaints();
    }
}
