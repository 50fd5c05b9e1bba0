import java.io.InputStream;
import java.util.Hashtable;

// Key/value text table loaded from "key=value" lines; "\n" in a value is a line break.
public class Strings {

    public static Hashtable table = new Hashtable();

    // Adds every line of the resource to the table.
    public static void load(String path) {
        try {
            // A missing resource ends in the catch, so the table keeps what it had.
            InputStream is = "".getClass().getResourceAsStream(path);
            StringBuffer line = new StringBuffer();
            int c = 0;
            while (c != -1) {
                // Each byte becomes one char, so multi-byte text is not decoded.
                c = is.read();
                if (c == '\n' || c == -1) {
                    // trim also drops a '\r' before the '\n'.
                    String text = line.toString().trim();
                    int split = text.indexOf('=');
                    // Lines without '=', or starting with it, are skipped. A repeated key keeps
                    // the later value.
                    if (split > 0)
                        table.put(text.substring(0, split), unescape(text.substring(split + 1)));
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            is.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static String unescape(String text) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            // Only backslash-n is an escape; any other backslash is kept as written.
            if (text.charAt(i) == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
                out.append('\n');
                i++;
            } else {
                out.append(text.charAt(i));
            }
        }
        return out.toString();
    }

    // Returns the text for a key, or the key itself when it has none.
    public static String get(String key) {
        String text = (String) table.get(key);
        // A missing text shows its key instead of null.
        return text != null ? text : key;
    }
}
