package unnamed;

/** A growable text that callers fill in place and draw through Dispatcher. */
public final class TextBuffer {
    private char[] chars;
    private int length;

    public TextBuffer(String text) {
        chars = text.toCharArray();
        length = chars.length;
    }

    /** An empty buffer of the given capacity whose length starts at length. */
    public TextBuffer(int capacity, int length) {
        // The array is never smaller than length, so the padding in reset fits.
        chars = new char[capacity > length ? capacity : length];
        reset(length);
    }

    private void ensure(int size) {
        if (size > chars.length) {
            // Growth at least doubles: a 10-char array asked for 12 grows to 20, and asked for 25
            // grows to 25. Only the first length chars are copied.
            char[] grown = new char[size > chars.length * 2 ? size : chars.length * 2];
            System.arraycopy(chars, 0, grown, 0, length);
            chars = grown;
        }
    }

    public final TextBuffer append(String s) {
        int len = s.length();
        ensure(length + len);
        s.getChars(0, len, chars, length);
        length += len;
        return this;
    }

    public final TextBuffer append(int i) {
        return append(String.valueOf(i));
    }

    public final TextBuffer append(TextBuffer t) {
        ensure(length + t.length);
        System.arraycopy(t.chars, 0, chars, length, t.length);
        length += t.length;
        return this;
    }

    /** Sets the length: cuts the text, or pads it with spaces. */
    public final void reset(int newLength) {
        ensure(newLength);
        // Only chars past the old length are blanked. Cutting leaves the old tail in the array,
        // outside the text.
        for (int i = length; i < newLength; i++) {
            chars[i] = ' ';
        }
        length = newLength;
    }

    /** Sets one character; an index at or past the end lengthens the text. */
    public final void setCharAt(int index, char c) {
        if (index >= length) {
            reset(index + 1);
        }
        chars[index] = c;
    }

    /** A new buffer holding this text with its first "%s" replaced by arg. */
    public final TextBuffer format(String arg) {
        String s = toString();
        int at = s.indexOf("%s");
        if (at >= 0) {
            // Example: "Score %s" with "12" gives "Score 12". Without "%s", the new buffer holds
            // the same text.
            s = s.substring(0, at) + arg + s.substring(at + 2);
        }
        return new TextBuffer(s);
    }

    public final String toString() {
        return new String(chars, 0, length);
    }
}
