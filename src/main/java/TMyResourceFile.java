import java.io.IOException;
import java.io.InputStream;

// A file in the JAR, read whole into memory.
public class TMyResourceFile extends TMyFile {
    TMyResourceFile(String name) throws IOException {
        InputStream in = Common.openResource(name);
        byte[] buffer = new byte[4096];
        int n;

        try {
            while ((n = in.read(buffer, 0, buffer.length)) > 0) {
                write(buffer, 0, n);
            }
        } finally {
            in.close();
        }

        seek(0);
    }

    //==========================================================================
    // True for the paths of the bundled texts ("resource:"), which are always read in
    // codepage 0; a "resource2:" book keeps the codepage chosen for it.
    public static boolean isResource(String path) {
        return path.startsWith("resource:");
    }
}
