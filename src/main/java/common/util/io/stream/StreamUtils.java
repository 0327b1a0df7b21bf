package common.util.io.stream;

import com.zoho.livechat.android.data.json.parser.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Map;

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

    /**
     * Writes the map as a JSON body and closes the stream.
     */
    public static void writeMap(OutputStream out, Map map) throws IOException {
        write(out, JsonParser.serialize(map));
    }

    /**
     * Writes the parameters as a form body (application/x-www-form-urlencoded) and closes the stream.
     */
    public static void writeParams(OutputStream out, Map<String, ?> params) throws IOException {
        write(out, toQuery(params));
    }

    /**
     * The parameters URL-encoded as a query or form body: a=1&b=2.
     */
    public static String toQuery(Map<String, ?> params) throws IOException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, ?> param : params.entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        return query.toString();
    }

    private static void write(OutputStream out, String body) throws IOException {
        try (OutputStream stream = out) {
            stream.write(body.getBytes("UTF-8"));
        }
    }

}
