package unnamed;

/**
 * The game's mutable text. The append methods change this buffer and return it; concat and format
 * return a new buffer and leave this one as it is.
 */
public final class TextBuffer {
    private final StringBuffer chars;

    public TextBuffer(String text) {
        chars = new StringBuffer(text);
    }

    /**
     * The mode is kept by callers for their own use; every buffer grows as needed.
     */
    public TextBuffer(int capacity, int mode) {
        chars = new StringBuffer(capacity);
    }

    public final void clear() {
        chars.setLength(0);
    }

    public final TextBuffer append(String text) {
        chars.append(text);
        return this;
    }

    public final TextBuffer append(TextBuffer text) {
        chars.append(text.chars);
        return this;
    }

    public final TextBuffer appendInt(int value) {
        chars.append(value);
        return this;
    }

    public final TextBuffer concat(String text) {
        // Copies through toString first, so appending to the copy leaves this buffer unchanged.
        return new TextBuffer(toString()).append(text);
    }

    public final TextBuffer concat(TextBuffer text) {
        return new TextBuffer(toString()).append(text);
    }

    /**
     * A copy with the first "%s" replaced by the value, e.g. the version in the credits text.
     */
    public final TextBuffer format(TextBuffer value) {
        // Only the first "%s" is replaced. With none, the result is a plain copy. For example,
        // "Level %s" with "3" gives "Level 3".
        String text = toString();
        int at = text.indexOf("%s");
        if (at < 0) {
            return new TextBuffer(text);
        }
        // at + 2 skips both characters of "%s".
        return new TextBuffer(text.substring(0, at)).append(value).append(text.substring(at + 2));
    }

    public final int length() {
        return chars.length();
    }

    public final char charAt(int index) {
        return chars.charAt(index);
    }

    public final String toString() {
        return chars.toString();
    }
}
