// Text codepage manager: turns the bytes of a book into text in the codepage chosen for it.
public class TCPMan {
    // Codepages 0..3 as ReaderCanvas.codepage numbers them (the Encoding menu's order).
    private static final String[] codepageNames = {
        "ISO-8859-1", "windows-1251", "KOI8-R", "Cp866"
    };

    //==========================================================================
    // Decodes len bytes of data from off in the given codepage, folded to upper case when asked.
    // The first and the last argument come with the callers' form; nothing needs them.
    public String decodeText(int unused, boolean upperCase, byte codepage,
        byte[] data, int off, int len, boolean unusedFlag) {
        String s;

        try {
            s = new String(data, off, len, codepageNames[codepage]);
        } catch (Exception e) {
            // Unknown codepage or one the platform lacks.
            s = Common.decodeString(data, off, len);
        }

        // Folded char by char, so that each char stays at the index of its byte.
        if (upperCase) {
            char[] chars = s.toCharArray();

            for (int i = 0; i < chars.length; i++) {
                chars[i] = Character.toUpperCase(chars[i]);
            }

            s = new String(chars);
        }

        return s;
    }

    //==========================================================================
    // Gives the path with every char that is not one byte in ISO-8859-1 replaced by '?', so that
    // Common.encodeString writes exactly one byte per char of the path.
    public String convertPath(String path) {
        StringBuffer sb = new StringBuffer(path.length());

        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            sb.append(c > 255 ? '?' : c);
        }

        return sb.toString();
    }
}
