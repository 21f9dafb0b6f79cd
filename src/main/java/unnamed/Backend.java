package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * What Dispatcher stands on: the text store, the save records, bitmaps, the log, and the image fonts
 * that draw text until a BitmapFont is registered.
 *
 * Text store: /hdr is u8 languageCount, then per language s16 textResource and three UTF strings
 * (0 the language's name, 1 its word for "Language", 2 its select label). Resource textResource
 * holds that language's texts: s16 count, then count UTF strings; text id = index, '|' breaks a line.
 *
 * Save records: record n is the RecordStore "save" + n, whose record 1 holds the bytes; deleting
 * record n deletes that store.
 *
 * Image font (loadFont): the metrics bytes are u8 charHeight, u8 firstChar, then one u8 advance per
 * character from firstChar on; the glyphs stand side by side in one row of the image. A font
 * without image or metrics draws with the system font.
 */
public final class Backend {
    private static String[][] names;
    private static int[] textResources;
    private static String[] texts = new String[0];
    private static int language;

    private static Object currentFont;
    private static GfxCanvas context;

    // ---- log

    public static final void log(String message, int level) {
        System.out.println("[" + level + "] " + message);
    }

    // ---- text store

    /** Reads /hdr; returns the number of languages. */
    public static final int readHeader(byte[] header) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(header));
            int count = in.readUnsignedByte();
            names = new String[count][3];
            textResources = new int[count];
            for (int i = 0; i < count; i++) {
                // The resource number is read as a signed short.
                textResources[i] = in.readShort();
                for (int k = 0; k < 3; k++) {
                    names[i][k] = in.readUTF();
                }
            }
            return count;
        } catch (IOException e) {
            e.printStackTrace();
            names = new String[0][];
            textResources = new int[0];
            return 0;
        }
    }

    /** Selects language lang and loads its texts (an unknown language counts as language 0). */
    public static final void setLanguage(int lang) {
        if (lang < 0 || lang >= textResources.length) {
            lang = 0;
        }
        language = lang;
        try {
            DataReader reader = new DataReader(textResources[lang]);
            String[] loaded = new String[reader.readShort()];
            for (int i = 0; i < loaded.length; i++) {
                loaded[i] = reader.readUTF();
            }
            reader.close();
            // The texts are replaced only after the whole list is read. A failed read keeps the
            // old texts, while language already names the new one.
            texts = loaded;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static final int currentLanguage() {
        return language;
    }

    /** Text id of the current language, into buf (a new buffer if buf is null); "" if unknown. */
    public static final TextBuffer readText(int id, TextBuffer buf) {
        return fill(id >= 0 && id < texts.length ? texts[id] : "", buf);
    }

    /** Header string k (0 name, 1 "Language", 2 select label) of language lang, into buf. */
    public static final TextBuffer readText(int lang, int k, TextBuffer buf) {
        if (lang < 0 || lang >= names.length) {
            // An unknown language falls back to the current one. The names.length test below
            // covers an empty header.
            lang = language;
        }
        return fill(lang < names.length && k >= 0 && k < 3 ? names[lang][k] : "", buf);
    }

    private static TextBuffer fill(String s, TextBuffer buf) {
        if (buf == null) {
            return new TextBuffer(s);
        }
        buf.reset(0);
        return buf.append(s);
    }

    // ---- save records

    private static String storeName(int id) {
        return "save" + id;
    }

    public static final void writeEntry(int id, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName(id), true);
            // In a new store the first added record gets id 1, so later writes overwrite record 1.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(rs);
        }
    }

    /** The bytes of record id, or null if it holds none. */
    public static final byte[] readEntry(int id) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName(id), false);
            return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            close(rs);
        }
    }

    public static final void deleteEntry(int id) {
        try {
            RecordStore.deleteRecordStore(storeName(id));
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** True when record id holds nothing. */
    public static final boolean isEmpty(int id) {
        // This reads the whole record only to find its size.
        return sizeOf(id) == 0;
    }

    public static final boolean hasEntry(int id) {
        return sizeOf(id) != 0;
    }

    /** Size in bytes of record id, 0 if it holds nothing. */
    public static final int sizeOf(int id) {
        byte[] data = readEntry(id);
        return data == null ? 0 : data.length;
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // ---- bitmaps

    /** A blank mutable bitmap. */
    public static final Bitmap createBitmap(int width, int height) {
        return new Bitmap(Image.createImage(width, height));
    }

    /** A bitmap of ARGB pixels (int[] source); flag 256 keeps the alpha channel. */
    public static final Bitmap createBitmap(Object source, int width, int height, int flags) {
        return new Bitmap(Image.createRGBImage((int[]) source, width, height, (flags & 256) != 0));
    }

    // ---- image fonts: a font is Object[] { Bitmap image, byte[] metrics, int[] glyph x, int[] colour }

    public static final Object loadFont(Bitmap image, byte[] metrics) {
        if (image == null || metrics == null || metrics.length < 2) {
            return null;
        }
        // glyphX[i] is the sum of the advances before glyph i. Advances 5, 7, 3 give x 0, 5, 12.
        int[] glyphX = new int[metrics.length - 2];
        for (int i = 1; i < glyphX.length; i++) {
            glyphX[i] = glyphX[i - 1] + (metrics[i + 1] & 0xff);
        }
        int[] colour = new int[1];
        // The font's colour is its top-left pixel.
        image.getRgb(colour, 0, 1, 0, 0, 1, 1);
        return new Object[] { image, metrics, glyphX, colour };
    }

    /** Selects an image font; the registered BitmapFont takes its colour (its first pixel). */
    public static final void selectFont(Object font) {
        currentFont = font;
        if (font != null && Dispatcher.getFont() instanceof BitmapFont) {
            ((BitmapFont) Dispatcher.getFont()).glyphColor = ((int[]) ((Object[]) font)[3])[0] & 0xffffff;
        }
    }

    public static final Object getCurrentFont() {
        return currentFont;
    }

    public static final void setRenderContext(GfxCanvas ctx) {
        context = ctx;
    }

    public static final int getCharHeight() {
        if (currentFont == null) {
            return Font.getDefaultFont().getHeight();
        }
        return ((byte[]) ((Object[]) currentFont)[1])[0] & 0xff;
    }

    /** Advance of c in the current image font; -1 if the font has no glyph for it. */
    private static int advance(char c) {
        byte[] metrics = (byte[]) ((Object[]) currentFont)[1];
        // A character below firstChar or past the table has no glyph.
        int index = c - (metrics[1] & 0xff);
        if (index < 0 || index >= metrics.length - 2) {
            return -1;
        }
        return metrics[index + 2] & 0xff;
    }

    private static int spaceWidth() {
        int w = advance(' ');
        // Without a space glyph, a space is a third of the char height. Height 12 gives 4.
        return w < 0 ? getCharHeight() / 3 : w;
    }

    private static int width(String s) {
        if (currentFont == null) {
            return Font.getDefaultFont().stringWidth(s);
        }
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            int a = advance(s.charAt(i));
            // Characters without a glyph take the width of a space, as draw() does, so measured
            // and drawn widths match.
            w += a < 0 ? spaceWidth() : a;
        }
        return w;
    }

    public static final int measureText(TextBuffer text) {
        return width(text.toString());
    }

    public static final void drawText(TextBuffer text, int x, int y, int anchor) {
        draw(text.toString(), x, y, anchor);
    }

    private static void draw(String s, int x, int y, int anchor) {
        if (context == null) {
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            // HCENTER wins over RIGHT, and VCENTER wins over BOTTOM below.
            x -= width(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= getCharHeight() >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= getCharHeight();
        }
        if (currentFont == null) {
            context.graphics.setFont(Font.getDefaultFont());
            context.graphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        Object[] font = (Object[]) currentFont;
        Bitmap image = (Bitmap) font[0];
        int[] glyphX = (int[]) font[2];
        int first = ((byte[]) font[1])[1] & 0xff;
        int h = getCharHeight();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int a = advance(c);
            if (a < 0) {
                x += spaceWidth();
            } else {
                // A zero advance or a space moves x without drawing.
                if (a > 0 && c != ' ') {
                    context.drawRegion(image, glyphX[c - first], 0, a, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
                }
                x += a;
            }
        }
    }

    /**
     * Line table as BitmapFont makes it: [0] n, [1..n] line starts, [n+1] the end, [n+2] separator.
     * Lines break after the separator and, past maxWidth, after the last space (or before the char).
     */
    public static final short[] wrapText(TextBuffer text, short[] table, int maxWidth, short separator) {
        String s = text.toString();
        short[] starts = new short[s.length() + 1];
        int lineCount = 0;
        int start = 0;
        int lastSpace = -1;
        if (s.length() > 0) {
            starts[lineCount++] = 0;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == separator) {
                start = i + 1;
                lastSpace = -1;
            } else {
                // The width is that of the line so far, including c. The i > start test keeps at
                // least one character on every line.
                if (i > start && width(s.substring(start, i + 1)) > maxWidth) {
                    // A space breaks after itself. Any other character breaks after the line's
                    // last space, or else before itself.
                    start = c == ' ' ? i + 1 : lastSpace > start ? lastSpace + 1 : i;
                    lastSpace = -1;
                } else if (c == ' ') {
                    lastSpace = i;
                }
            }
            // A start is added only when it moves forward and lies inside the text, so a break at
            // the very end adds no empty line.
            if (start > starts[lineCount - 1] && start < s.length()) {
                starts[lineCount++] = (short) start;
            }
        }
        // For "ab|cd" with '|' as separator and all of it fitting, the result is {2, 0, 3, 5,
        // '|'}. An empty text gives {0, 0, separator}.
        short[] result = new short[lineCount + 3];
        result[0] = (short) lineCount;
        System.arraycopy(starts, 0, result, 1, lineCount);
        result[lineCount + 1] = (short) s.length();
        result[lineCount + 2] = separator;
        return result;
    }

    /** Lines first..first+count-1 (1-based, as the table counts them) of a wrapped text. */
    public static final void drawWrapped(TextBuffer text, short[] table, int first, int count, int x, int y, int anchor) {
        String s = text.toString();
        char separator = (char) table[table[0] + 2];
        int lineHeight = getCharHeight();
        if ((anchor & Graphics.VCENTER) != 0) {
            // The multiplication binds before the shift, so the whole block moves up half its
            // height.
            y -= count * lineHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= count * lineHeight;
        }
        // The block was shifted once, so each line is then drawn from its top.
        anchor = (anchor & ~(Graphics.VCENTER | Graphics.BOTTOM)) | Graphics.TOP;
        for (int i = 0; i < count; i++) {
            // table[0] is the count, so line n starts at table[n] and ends at table[n + 1].
            int start = table[first + i];
            int end = table[first + i + 1];
            // The separator and trailing spaces at the end of a line are cut. Leading ones stay.
            while (end > start && (s.charAt(end - 1) == separator || s.charAt(end - 1) == ' ')) {
                end--;
            }
            draw(s.substring(start, end), x, y, anchor);
            y += lineHeight;
        }
    }
}
