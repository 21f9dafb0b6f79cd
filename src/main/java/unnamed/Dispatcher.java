/*
 * Routes font work (drawing plain and wrapped text, wrapping, measuring, line height and glyph
 * color) either to a BitmapFont or to Backend. The choice rests on a static flag that setFont
 * turns on when handed a BitmapFont, and no shown code turns it off again. While that flag is on
 * and no font is held, draws do nothing, measures return 0 and wrapText returns null. Bitmap
 * drawing uses the context stored by setRenderContext, so bitmap mode must be on before the
 * context is set. Text, entry, bitmap and language calls always go straight to Backend.
 */
package unnamed;

/** Static facade that delegates graphics and font rendering to either a {@link Backend} or a {@link BitmapFont}. */
public final class Dispatcher {
    /**
     * Set once any BitmapFont reaches setFont; from then on it picks the font path for every text
     * call below.
     */
    private static boolean useBitmapFont;
    /**
     * May be null while bitmap mode is on, which turns draws into no-ops and sizes into 0.
     */
    private static BitmapFont bitmapFont;
    private static GfxCanvas renderContext;
    /**
     * When true, setFont keeps the first BitmapFont it received instead of replacing it.
     */
    private static boolean keepBitmapFont;

    public static final void drawText(TextBuffer text, int x, int y, int anchor) {
        if (useBitmapFont) {
            if (bitmapFont != null) {
                bitmapFont.drawAlignedText(renderContext, text.toString(), x, y, anchor);
            }
        } else {
            Backend.drawText(text, x, y, anchor);
        }
    }

    public static final void drawWrappedText(TextBuffer text, short[] lineOffsets, int startLine, int lineCount, int x, int y, int anchor) {
        if (useBitmapFont) {
            if (bitmapFont != null) {
                bitmapFont.drawWrappedLines(renderContext, text.toString(), lineOffsets, startLine, lineCount, x, y, anchor, 0);
            }
        } else {
            Backend.drawWrapped(text, lineOffsets, startLine, lineCount, x, y, anchor);
        }
    }

    /**
     * Returns the font's own offset array; the caller's lineOffsets only receives as many entries
     * as fit, e.g. 7 computed offsets into a 5-slot array copies the first 5.
     */
    public static final short[] wrapText(TextBuffer text, short[] lineOffsets, int wrapWidth, short separator) {
        if (useBitmapFont) {
            if (bitmapFont != null) {
                // The separator is the font's newline char only for this computation and is put
                // back afterwards, so later draws keep the font's own line break.
                char saved = bitmapFont.newlineChar;
                bitmapFont.newlineChar = (char) separator;
                short[] result = bitmapFont.computeLineOffsets(text.toString(), wrapWidth, true);
                if (lineOffsets != null) {
                    System.arraycopy(result, 0, lineOffsets, 0, result.length > lineOffsets.length ? lineOffsets.length : result.length);
                }
                bitmapFont.newlineChar = saved;
                return result;
            }
            return null;
        }
        return Backend.wrapText(text, lineOffsets, wrapWidth, separator);
    }

    public static final int measureText(TextBuffer text) {
        if (useBitmapFont) {
            if (bitmapFont != null) {
                return bitmapFont.measureText(text.toString());
            }
            return 0;
        }
        return Backend.measureText(text);
    }

    public static final void setFont(Object font) {
        if (font instanceof BitmapFont) {
            useBitmapFont = true;
            // A BitmapFont always switches to bitmap mode, but replaces the held font only when
            // keepBitmapFont is off or no font is held yet.
            if (!keepBitmapFont || bitmapFont == null) {
                bitmapFont = (BitmapFont) font;
            }
        } else {
            // Non-bitmap fonts go to Backend without clearing useBitmapFont, so once bitmap mode
            // is on a Backend font is not used for drawing text.
            Backend.selectFont(font);
        }
    }

    public static final Object getFont() {
        return useBitmapFont ? bitmapFont : Backend.getCurrentFont();
    }

    public static final int lineHeight() {
        if (useBitmapFont) {
            if (bitmapFont != null) {
                return bitmapFont.charHeight;
            }
            return 0;
        }
        return Backend.getCharHeight();
    }

    public static final Object createFont(Bitmap image, byte[] metrics) {
        // In bitmap mode image and metrics are ignored and the held BitmapFont, possibly null, is
        // returned.
        return useBitmapFont ? bitmapFont : Backend.loadFont(image, metrics);
    }

    public static final void setRenderContext(GfxCanvas ctx) {
        if (useBitmapFont) {
            renderContext = ctx;
        } else {
            Backend.setRenderContext(ctx);
        }
    }

    public static final int sizeOf(int id) {
        return Backend.sizeOf(id);
    }

    public static final int parseHeader(byte[] data) {
        return Backend.readHeader(data);
    }

    public static final TextBuffer getString(int id, TextBuffer buf) {
        return Backend.readText(id, buf);
    }

    public static final TextBuffer getLocalizedString(int lang, int index, TextBuffer buf) {
        return Backend.readText(lang, index, buf);
    }

    public static final boolean hasEntry(int id) {
        return Backend.hasEntry(id);
    }

    public static final void writeEntry(int id, byte[] data) {
        Backend.writeEntry(id, data);
    }

    public static final byte[] readEntry(int id) {
        return Backend.readEntry(id);
    }

    public static final void deleteEntry(int id) {
        Backend.deleteEntry(id);
    }

    public static final boolean isEmpty(int id) {
        return Backend.isEmpty(id);
    }

    public static final Bitmap createBitmap(int width, int height) {
        return Backend.createBitmap(width, height);
    }

    public static final Bitmap createBitmap(Object source, int width, int height, int flags) {
        return Backend.createBitmap(source, width, height, flags);
    }

    public static final int currentLanguage() {
        return Backend.currentLanguage();
    }

    public static final void setColor(int color) {
        // Color only reaches the BitmapFont; in Backend mode this call has no effect.
        if (useBitmapFont) {
            if (bitmapFont != null) {
                bitmapFont.glyphColor = color;
            }
        }
    }

    /** Selects language lang and loads its texts. */
    public static final void setLanguage(int lang) {
        Backend.setLanguage(lang);
    }

    /** Text group g: setLanguage loads all of a language's texts at once, so there is nothing left to load. */
    public static final void loadTexts(int group) {
    }

    /** The text store has a single mode. */
    public static final void setMode(int mode) {
    }
}
