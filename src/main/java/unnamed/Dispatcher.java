package unnamed;

/** Static facade that delegates graphics and font rendering to either a {@link Backend} or a {@link BitmapFont}. */
public final class Dispatcher {
    private static boolean useRemote;
    private static BitmapFont remote;
    private static GfxCanvas renderContext;
    private static boolean remoteReady;

    public static final void drawText(TextBuffer text, int x, int y, int pos) {
        if (useRemote) {
            if (remote != null) {
                remote.drawAlignedText(renderContext, text.toString(), x, y, pos);
            }
        } else {
            Backend.drawText(text, x, y, pos);
        }
    }

    public static final void drawGlyphs(TextBuffer text, short[] widths, int x, int y, int maxWidth, int lines, int firstLine) {
        if (useRemote) {
            if (remote != null) {
                remote.drawWrappedLines(renderContext, text.toString(), widths, x, y, maxWidth, lines, firstLine, 0);
            }
        } else {
            Backend.drawWrapped(text, widths, x, y, maxWidth, lines, firstLine);
        }
    }

    public static final short[] wrapText(TextBuffer text, short[] words, int wrapWidth, short separator) {
        if (useRemote) {
            if (remote != null) {
                char saved = remote.newlineChar;
                remote.newlineChar = (char) separator;
                short[] result = remote.computeLineOffsets(text.toString(), wrapWidth, true);
                if (words != null) {
                    System.arraycopy(result, 0, words, 0, result.length > words.length ? words.length : result.length);
                }
                remote.newlineChar = saved;
                return result;
            }
            return null;
        }
        return Backend.wrapText(text, words, wrapWidth, separator);
    }

    public static final int measureText(TextBuffer text) {
        if (useRemote) {
            if (remote != null) {
                return remote.measureText(text.toString());
            }
            return 0;
        }
        return Backend.measureText(text);
    }

    public static final void setFont(Object font) {
        if (font instanceof BitmapFont) {
            useRemote = true;
            if (!remoteReady || remote == null) {
                remote = (BitmapFont) font;
            }
        } else {
            Backend.setRemote(font);
        }
    }

    public static final Object getRemote() {
        return useRemote ? remote : Backend.getRemote();
    }

    public static final int lineHeight() {
        if (useRemote) {
            if (remote != null) {
                return remote.charHeight;
            }
            return 0;
        }
        return Backend.getCharHeight();
    }

    public static final Object createFont(Bitmap image, byte[] widths) {
        return useRemote ? remote : Backend.loadFont(image, widths);
    }

    public static final void setRenderContext(GfxCanvas ctx) {
        if (useRemote) {
            renderContext = ctx;
        } else {
            Backend.setRenderContext(ctx);
        }
    }

    public static final int sizeOf(int key) {
        return Backend.sizeOf(key);
    }

    public static final int parseHeader(byte[] data) {
        return Backend.storeBytes(data);
    }

    public static final TextBuffer getString(int start, TextBuffer dir) {
        return Backend.readText(start, dir);
    }

    public static final TextBuffer getLocalizedString(int start, int count, TextBuffer dir) {
        return Backend.readText(start, count, dir);
    }

    public static final boolean hasEntry(int path) {
        return Backend.hasEntry(path);
    }

    public static final void writeEntry(int path, byte[] data) {
        Backend.writeEntry(path, data);
    }

    public static final byte[] readEntry(int path) {
        return Backend.readEntry(path);
    }

    public static final void deleteEntry(int path) {
        Backend.deleteEntry(path);
    }

    public static final boolean isEmpty(int path) {
        return Backend.isEmpty(path);
    }

    public static final Bitmap createBitmap(int width, int height) {
        return Backend.createBitmap(width, height);
    }

    public static final Bitmap createBitmap(Object source, int offset, int length, int height) {
        return Backend.createBitmap(source, offset, length, height);
    }

    public static final int currentLanguage() {
        return Backend.currentLanguage();
    }

    public static final void setColor(int color) {
        if (useRemote) {
            if (remote != null) {
                remote.glyphColor = color;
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
