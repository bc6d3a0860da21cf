/**
 * The game's texts, ids 0 to 91, read from the UTF-8 table /text.txt: a line "id=text" for each
 * id, where "\n" writes a line break and {0}, {1}... take the values of get(id, params).
 */
public final class Text {
    private static String[] texts;

    /**
     * Parses the whole table on the first call and keeps it. Later calls only index the array, so
     * an id outside 0 to 91 throws, and an id with no line gives null.
     */
    public static String get(int id) {
        if (texts == null) {
            texts = new String[92];
            String table;
            try {
                table = new String(Clock.readFile("/text.txt"), "UTF-8");
            } catch (java.io.UnsupportedEncodingException e) {
                throw new RuntimeException(e.toString());
            }
            // A line with no '=', or one starting with '=', is skipped. A later line with the same
            // id overwrites the earlier one.
            for (int start = 0, end; start < table.length(); start = end + 1) {
                end = table.indexOf('\n', start);
                if (end < 0) {
                    end = table.length();
                }
                String line = table.substring(start, end);
                int equals = line.indexOf('=');
                if (equals > 0) {
                    texts[Integer.parseInt(line.substring(0, equals).trim())] = replace(line.substring(equals + 1), "\\n", "\n");
                }
            }
        }
        return texts[id];
    }

    public static String get(int id, String[] params) {
        String text = get(id);
        for (int i = 0; i < params.length; i++) {
            // Each {i} is replaced in index order, every occurrence of it.
            text = replace(text, "{" + i + "}", params[i]);
        }
        return text;
    }

    private static String replace(String text, String from, String to) {
        // The search resumes just past the inserted text, so text that contains from is never
        // replaced again. For example, a, backslash, n, b becomes a, newline, b, and the search
        // goes on from index 2.
        for (int at = text.indexOf(from); at >= 0; at = text.indexOf(from, at + to.length())) {
            text = text.substring(0, at) + to + text.substring(at + from.length());
        }
        return text;
    }
}
