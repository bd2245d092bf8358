import java.io.EOFException;
import java.io.IOException;

// A file held in memory as a byte array, read and written at a position like DataInput and
// DataOutput (big-endian). Reading past its end throws EOFException.
public class TMyFile {
    // Number of bytes in the file.
    public int size = 0;

    // The file's bytes; only the first size of them are in use.
    byte[] data = new byte[0];

    // Position of the next read or write.
    private int pos = 0;

    //==========================================================================
    // Opens the file of the given path. Only JAR resources can be opened: "resource:" and
    // "resource2:" paths, read through Common.openResource. Any other path throws.
    public static TMyFile open(String path) throws IOException {
        if (path.startsWith("resource:") || path.startsWith("resource2:")) {
            return new TMyResourceFile(path.substring(path.indexOf(':') + 1));
        }

        throw new IOException(path);
    }

    //==========================================================================
    // Name of the record store that keeps the state of the file of the given path: the last part
    // of the path, at most 32 chars.
    public static String stateName(String path) {
        String name = path.substring(Math.max(path.lastIndexOf('/'),
                    path.lastIndexOf(':')) + 1);

        if (name.length() > 32) {
            name = name.substring(0, 32);
        }

        return name;
    }

    //==========================================================================
    public void seek(int position) {
        pos = position;
    }

    //==========================================================================
    // Reads exactly len bytes into b from off.
    public int read(byte[] b, int off, int len) throws IOException {
        if (pos + len > size) {
            throw new EOFException();
        }

        System.arraycopy(data, pos, b, off, len);
        pos += len;

        return len;
    }

    public byte readByte() throws IOException {
        if (pos >= size) {
            throw new EOFException();
        }

        return data[pos++];
    }

    public int readInt() throws IOException {
        return ((readByte() & 0xFF) << 24) | ((readByte() & 0xFF) << 16) |
        ((readByte() & 0xFF) << 8) | (readByte() & 0xFF);
    }

    public boolean readBoolean() throws IOException {
        return readByte() != 0;
    }

    //==========================================================================
    // Writes len bytes of b from off, growing the file when they pass its end.
    public void write(byte[] b, int off, int len) {
        if (pos + len > data.length) {
            byte[] grown = new byte[Math.max(pos + len, data.length * 2)];
            System.arraycopy(data, 0, grown, 0, size);
            data = grown;
        }

        System.arraycopy(b, off, data, pos, len);
        pos += len;

        if (pos > size) {
            size = pos;
        }
    }

    public void writeByte(byte v) {
        write(new byte[] { v }, 0, 1);
    }

    public void writeInt(int v) {
        write(new byte[] {
                (byte)(v >> 24), (byte)(v >> 16), (byte)(v >> 8), (byte)v
            }, 0, 4);
    }

    public void writeBoolean(boolean v) {
        writeByte((byte)(v ? 1 : 0));
    }

    //==========================================================================
    public void close() {
    }

    //==========================================================================
    // Part of the file loaded so far on the progress bar's scale, or -1 when the whole file is in
    // memory, as it always is here.
    public int loadProgress() {
        return -1;
    }
}
