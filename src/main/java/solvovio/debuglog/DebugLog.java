package solvovio.debuglog;

/**
 * Writes debug lines to standard output, each headed by its owner as it was when the log was made.
 */
public class DebugLog {

    private String owner;

    public DebugLog(Object owner) {
        this.owner = String.valueOf(owner);
    }

    public void log(String text) {
        System.out.println(owner+": "+text);
    }

    /**
     * Logs before, text and after as one line, with each control or non-ASCII character of text
     * written as a \\uXXXX escape.
     */
    public void logSafely(String before, String text, String after) {
        StringBuffer line = new StringBuffer(before);
        for (int i=0; i<text.length(); i++) {
            char c = text.charAt(i);
            if (c < ' ' || c > '~') {
                line.append("\\u").append(Integer.toHexString(0x10000+c).substring(1));
            } else {
                line.append(c);
            }
        }
        log(line.append(after).toString());
    }
}
