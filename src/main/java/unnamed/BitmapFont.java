/*
 * Loads a bitmap font from a binary stream and renders text with it; the font holds sorted
 * character codes plus data for each glyph. In type 1 fonts each glyph is a list of horizontal or
 * vertical one-pixel runs, which drawText fills as rectangles, with an optional thicker shadow
 * drawn underneath. Type 0 fonts carry three metrics per glyph, and the third one serves as the
 * width. measureText adds up glyph widths, drawAlignedText uses that total to apply anchor
 * offsets, wrapText splits text by width or at newlines, computeLineOffsets packs those lines into
 * a short array, and drawWrappedLines draws a range of lines from that array. Drawing does nothing
 * until load has set loaded.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class BitmapFont {

    public int charHeight;
    public int lineSpacing;
    public int charSpacing;
    public int charCount;
    /**
     * Must be in ascending order because indexOfChar binary-searches it; a glyph's index here also
     * picks its metrics and segments.
     */
    public char[] charCodes;
    /**
     * For each glyph, pairs of shorts: a start offset and a packed run (decoded in drawText).
     */
    public short[][] glyphSegments;
    public Image fontImage;
    public int spaceWidth;
    public char newlineChar;
    public boolean loaded;
    public int fontType;
    /**
     * Type 0 stores three entries per glyph with the width at position 2; type 1 stores one width
     * per glyph.
     */
    public short[] glyphMetrics;
    public int glyphColor;
    /**
     * -1 turns off both the shadow pass and the two extra pixels per glyph that measureText adds.
     */
    public int shadowColor;

    public BitmapFont() {
        this.spaceWidth = 5;
        this.newlineChar = '\n';
        this.shadowColor = -1;
    }

    /**
     * Stream layout: a type byte, the glyph count, that many chars, one skipped short, the line
     * height, then data specific to the type. A failed read is printed and leaves loaded false, so
     * the draw methods return without drawing.
     */
    public final void load(InputStream in) {
        try {
            DataInputStream stream = new DataInputStream(in);
            this.fontType = stream.readUnsignedByte();
            this.charCount = stream.readShort();
            this.charCodes = new char[this.charCount];
            for (int i = 0; i < this.charCount; i++) {
                this.charCodes[i] = stream.readChar();
            }
            stream.readShort();
            this.charHeight = stream.readShort();
            if (this.fontType == 0) {
                // Bits 0, 1 and 2 decide whether metric 0, 1 and 2 of every glyph is stored as a
                // short or as a signed byte.
                byte flags = stream.readByte();
                this.glyphMetrics = new short[this.charCount * 3];
                for (int i = 0; i < this.glyphMetrics.length; i += 3) {
                    this.glyphMetrics[i] = stream.readShort();
                    if ((flags & 0x1) != 0) {
                        this.glyphMetrics[i + 0] = stream.readShort();
                    } else {
                        this.glyphMetrics[i + 0] = stream.readByte();
                    }
                    if ((flags & 0x2) != 0) {
                        this.glyphMetrics[i + 1] = stream.readShort();
                    } else {
                        this.glyphMetrics[i + 1] = stream.readByte();
                    }
                    if ((flags & 0x4) != 0) {
                        this.glyphMetrics[i + 2] = stream.readShort();
                    } else {
                        this.glyphMetrics[i + 2] = stream.readByte();
                    }
                }
            } else if (this.fontType == 1) {
                this.glyphColor = stream.readInt();
                this.glyphMetrics = new short[this.charCount];
                for (int i = 0; i < this.charCount; i++) {
                    this.glyphMetrics[i] = (short)stream.readUnsignedByte();
                }
                this.glyphSegments = new short[this.charCount][];
                // One flag covers the whole font: when set, segment counts and offsets are read as
                // shorts, otherwise as unsigned bytes. The packed run is always one unsigned byte.
                boolean wideSegments = stream.readBoolean();
                for (int i = 0; i < this.charCount; i++) {
                    int count = wideSegments ? stream.readShort() : stream.readUnsignedByte();
                    this.glyphSegments[i] = new short[count * 2];
                    for (int j = 0; j < count; j++) {
                        if (wideSegments) {
                            this.glyphSegments[i][2 * j] = stream.readShort();
                        } else {
                            this.glyphSegments[i][2 * j] = (short)(stream.readUnsignedByte() & '\u00ff');
                        }
                        this.glyphSegments[i][2 * j + 1] = (short)(stream.readUnsignedByte() & '\u00ff');
                    }
                }
            }
            this.loaded = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final int indexOfChar(char c) {
        // Characters outside the range from the first to the last code are rejected before any
        // search.
        if (c < this.charCodes[0] || c > this.charCodes[this.charCount - 1]) {
            return -1;
        }
        int start = 0;
        int end = this.charCount;
        while (true) {
            int mid = start + (end - start) / 2;
            char charCode = this.charCodes[mid];
            if (charCode == c) {
                return mid;
            }
            if (start == end) {
                return -1;
            }
            if (mid == start) {
                return -1;
            }
            if (mid == end) {
                return -1;
            }
            // Each pass moves one bound of [start, end) to mid; the checks above stop the search
            // once the range can no longer shrink.
            if (c > charCode) {
                start = mid;
            } else {
                end = mid;
            }
        }
    }

    public final void drawText(GfxCanvas g, String text, int x, int y) {
        // Draws nothing when there is no canvas, when the font is not loaded, when a type 0 font
        // has no image, or when text is null.
        if (g == null || this.fontType == 0 && this.fontImage == null || !this.loaded || text == null) {
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ' ') {
                x += this.spaceWidth;
            } else {
                int glyphIndex = indexOfChar(c);
                // Characters missing from the font are skipped, and x does not advance for them.
                if (glyphIndex != -1) {
                    if (this.fontType == 1) {
                        g.setColor(this.glyphColor);
                        int segmentCount = this.glyphSegments[glyphIndex].length;
                        short glyphWidth = this.glyphMetrics[glyphIndex];
                        int j;
                        // The shadow pass runs first and draws each run as a band one pixel wider
                        // on every side in shadowColor, so the glyph pass afterwards lands in its
                        // middle.
                        if (this.shadowColor != -1) {
                            for (j = 0; j < segmentCount; j += 2) {
                                short offset = this.glyphSegments[glyphIndex][j];
                                // offset holds the run's start as py * glyphWidth + px. Example:
                                // with width 6, offset 14 gives px 2 and py 2; a packed run of
                                // 0x83 has length 3 with bit 7 set, so the glyph pass fills 1 by 3
                                // pixels at x+2, y+2.
                                int px = offset % glyphWidth;
                                int py = offset / glyphWidth;
                                short packedRun = this.glyphSegments[glyphIndex][j + 1];
                                int runLength = packedRun & 0x7f;
                                boolean vertical = (packedRun >> 7 & 0x1) != 0;
                                g.setColor(this.shadowColor);
                                if (vertical) {
                                    g.fillRect(x + px - 1, y + py - 1, 3, runLength + 2);
                                } else {
                                    g.fillRect(x + px - 1, y + py - 1, runLength + 2, 3);
                                }
                                g.setColor(this.glyphColor);
                            }
                        }
                        for (j = 0; j < segmentCount; j += 2) {
                            short offset = this.glyphSegments[glyphIndex][j];
                            int px = offset % glyphWidth;
                            int py = offset / glyphWidth;
                            short packedRun = this.glyphSegments[glyphIndex][j + 1];
                            int runLength = packedRun & 0x7f;
                            boolean vertical = (packedRun >> 7 & 0x1) != 0;
                            if (vertical) {
                                g.fillRect(x + px, y + py, 1, runLength);
                            } else {
                                g.fillRect(x + px, y + py, runLength, 1);
                            }
                        }
                        x += glyphWidth + this.charSpacing;
                    }
                }
            }
        }
    }

    public final void drawAlignedText(GfxCanvas g, String text, int x, int y, int anchor) {
        if (this.fontType == 0 && this.fontImage == null || !this.loaded || text == null) {
            return;
        }
        int width = measureText(text);
        int height = this.charHeight;
        // The anchor bits match the MIDP Graphics constants: 1 centers horizontally, 8 aligns
        // right, 2 centers vertically and 0x20 aligns to the bottom; with none of them x, y is the
        // top-left corner. Example: text 30 wide with anchor 1 moves x left by 15.
        if ((anchor & 0x1) != 0) {
            x -= width >> 1;
        } else if ((anchor & 0x8) != 0) {
            x -= width;
        }
        if ((anchor & 0x2) != 0) {
            y -= height >> 1;
        } else if ((anchor & 0x20) != 0) {
            y -= height;
        }
        drawText(g, text, x, y);
    }

    public final int measureText(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ' ') {
                width += this.spaceWidth;
            } else {
                int glyphIndex = indexOfChar(c);
                // A character missing from the font, other than CR or LF, counts as two spaces
                // plus the character spacing.
                if (glyphIndex == -1) {
                    if (c != '\r' && c != '\n') {
                        width += this.spaceWidth * 2 + this.charSpacing;
                    }
                } else {
                    int glyphWidth = this.fontType == 0
                        ? this.glyphMetrics[glyphIndex * 3 + 2]
                        : this.glyphMetrics[glyphIndex];
                    // Example: with spaceWidth 5, charSpacing 1, no shadow and glyphs 4 wide, "a
                    // b" measures 4+1 + 5 + 4+1 = 15.
                    width += glyphWidth + this.charSpacing + (this.shadowColor == -1 ? 0 : 2);
                }
            }
        }
        return width;
    }

    /**
     * Result layout: [0] is the line count n, [1..n] the start index of each line in text, [n+1]
     * the total length and [n+2] the newline char in use. Example: lines "ab\n" and "cd" give {2,
     * 0, 3, 5, '\n'}. The values are shorts, so offsets above 32767 do not fit. Returns null when
     * wrapText does.
     */
    public final short[] computeLineOffsets(String text, int maxWidth, boolean respectNewlines) {
        String[] lines = wrapText(text, maxWidth, respectNewlines);
        if (lines != null) {
            short[] offsets = new short[lines.length + 3];
            offsets[0] = (short)lines.length;
            int pos = 0;
            for (int i = 0; i < lines.length; i++) {
                offsets[i + 1] = (short)pos;
                pos += lines[i].length();
            }
            offsets[offsets.length - 2] = (short)pos;
            offsets[offsets.length - 1] = (short)this.newlineChar;
            return offsets;
        }
        return null;
    }

    public final String[] wrapText(String text, int maxWidth, boolean respectNewlines) {
        if (text == null || text.length() == 0) {
            return null;
        }
        Vector lines = new Vector();
        int start = 0;
        int end = 0;
        while (true) {
            // end grows by one char per pass; the last piece, from start to the end of the text,
            // is added as a whole after the loop.
            end++;
            if (end >= text.length()) {
                break;
            }
            // With respectNewlines a line ends right after each newline char, and that char stays
            // at the end of its line.
            if (respectNewlines && text.charAt(end - 1) == this.newlineChar) {
                lines.addElement(text.substring(start, end));
                start = end;
            } else {
                String segment = text.substring(start, end);
                int width = measureText(segment);
                // When one more char would push the width past maxWidth, the line keeps everything
                // before that char and the next line starts with it, so breaks fall between
                // characters, not words. Example: glyphs 4 wide, no spacing, maxWidth 10, "abcd":
                // "abc" measures 12, so "ab" is added and "cd" follows.
                if (width > maxWidth) {
                    lines.addElement(segment.substring(0, segment.length() - 1));
                    end--;
                    start = end;
                }
            }
        }
        lines.addElement(text.substring(start, text.length()));
        if (lines.size() > 0) {
            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        }
        return null;
    }

    /**
     * lineOffsets is the array from computeLineOffsets. startLine indexes it directly, so the
     * first line is startLine 1, and each line ends where the next entry begins; for the last line
     * that entry is the total length.
     */
    public final void drawWrappedLines(GfxCanvas g, String text, short[] lineOffsets, int startLine, int lineCount, int x, int y, int anchor, int maxWidth) {
        char savedNewline = this.newlineChar;
        // For this call the newline char stored with the offsets replaces the font's own, which is
        // put back at the end.
        this.newlineChar = (char)lineOffsets[lineOffsets[0] + 2];
        int totalHeight = lineCount * (this.charHeight + this.lineSpacing) - this.lineSpacing;
        String currentLine = null;
        // The whole block of lines is centered or bottom-aligned here, then anchor is switched to
        // top (0x10) so each line is placed downward from y.
        if ((anchor & 0x2) != 0) {
            y -= totalHeight >> 1;
            anchor &= -3;
            anchor |= 0x10;
        } else if ((anchor & 0x20) != 0) {
            y -= totalHeight;
            anchor &= -33;
            anchor |= 0x10;
        }
        for (int i = 0; i < lineCount; i++) {
            int start = lineOffsets[startLine + i];
            int end = lineOffsets[startLine + i + 1];
            currentLine = text.substring(start, end);
            boolean onlyNewline = false;
            // Leading newline chars are removed; a line that holds only a single newline is not
            // drawn but still takes up a row.
            while (currentLine.charAt(0) == this.newlineChar) {
                if (currentLine.length() == 1) {
                    onlyNewline = true;
                    break;
                }
                currentLine = currentLine.substring(1);
            }
            if (!onlyNewline) {
                int len = currentLine.length();
                // Trailing newline chars are removed as well so they do not count toward the width
                // used for alignment.
                while (currentLine.charAt(len - 1) == this.newlineChar) {
                    currentLine = currentLine.substring(0, len - 1);
                    len = currentLine.length();
                }
                drawAlignedText(g, currentLine, x, y, anchor);
                y += this.charHeight + this.lineSpacing;
            } else {
                y += this.charHeight + this.lineSpacing;
            }
        }
        this.newlineChar = savedNewline;
    }
}
