/*
 * Part of the stand-in for the app's server (which cannot be had here): a small multipart/form-data
 * reader for the app's uploads (Apache MultipartEntityBuilder, STRICT mode). Text parts are decoded
 * with the charset their Content-Type names, ISO-8859-1 when it names none; parts with a file name
 * are kept as files.
 */
package stubserver;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;

/**
 * Splits a multipart body at its boundary lines and reads each part's Content-Disposition and
 * Content-Type headers. Named parts without a file name go into the text map; named parts with one
 * go into the files map. Parts without a name are dropped. A missing boundary, or a part lacking
 * its header end or next delimiter, gives a 400 error.
 */
class Multipart {

    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    static void parse(byte[] body, String contentType, Map<String, String> text, Map<String, Db.Upload> files)
            throws StubServer.ApiError {
        String boundary = param(contentType, "boundary");
        if (boundary == null) {
            throw new StubServer.ApiError(400, "multipart without boundary");
        }
        byte[] first = ("--" + boundary).getBytes(LATIN1);
        byte[] next = ("\r\n--" + boundary).getBytes(LATIN1);
        byte[] blank = "\r\n\r\n".getBytes(LATIN1);
        int pos = indexOf(body, first, 0);
        while (pos >= 0) {
            int start = pos + first.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            start += 2; // CRLF after the delimiter
            int headerEnd = indexOf(body, blank, start);
            int end = headerEnd < 0 ? -1 : indexOf(body, next, headerEnd + 4);
            if (end < 0) {
                throw new StubServer.ApiError(400, "broken multipart body");
            }
            String name = null, fileName = null, type = null;
            for (String line : new String(body, start, headerEnd - start, LATIN1).split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String header = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (header.equalsIgnoreCase("Content-Disposition")) {
                    name = param(value, "name");
                    fileName = param(value, "filename");
                } else if (header.equalsIgnoreCase("Content-Type")) {
                    type = value;
                }
            }
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, end);
            if (name != null) {
                if (fileName != null) {
                    Db.Upload upload = new Db.Upload();
                    upload.data = content;
                    upload.type = type == null ? "application/octet-stream" : type;
                    upload.name = fileName;
                    files.put(name, upload);
                } else {
                    String charset = param(type, "charset");
                    text.put(name, new String(content, charset == null ? LATIN1 : Charset.forName(charset)));
                }
            }
            pos = end + 2; // at the "--boundary" of the next delimiter
        }
    }

    /** A parameter of a header value ({@code type; key=value; key="value"}), or null. */
    static String param(String headerValue, String key) {
        if (headerValue == null) {
            return null;
        }
        String[] items = headerValue.split(";(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
        for (int i = 1; i < items.length; i++) {
            String item = items[i].trim();
            int eq = item.indexOf('=');
            if (eq > 0 && item.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String v = item.substring(eq + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
