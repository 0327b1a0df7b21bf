package common.util.io.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and writes the bodies of the SDK's HTTP calls, as UTF-8.
 */
public class StreamUtils {

    /**
     * Reads the stream to its end and closes it. A null stream (a connection with no error body)
     * reads as "".
     */
    public static String readString(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        }
    }

}
