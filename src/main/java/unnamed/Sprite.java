/*
 * Holds a tiled sprite sheet read from a binary stream. Tiles are rectangles cut from bitmap
 * banks, frames are runs of placed and flagged parts that each point at a tile, and sequences are
 * runs of frame indices with a tick count per entry. Drawing flows drawSequence → drawFrame →
 * drawPart → drawTile, composing a 3-bit transform with each part's own flags on the way. Every
 * instance shares the static renderer, the drawMode switch between drawing and measuring into
 * frameBounds, and the useAltBank choice between banks and altBanks. convertBanks builds half-size
 * altBanks and can rescale tile and part geometry to match.
 */
package unnamed;

public final class Sprite {
    public int spriteId;
    /**
     * 0 draws through renderer; 1 only grows frameBounds; any other value makes drawTile do
     * nothing.
     */
    public static int drawMode;
    public static boolean useAltBank = false;
    public static boolean savedAltBank;
    /**
     * Only one level is saved: true while savedAltBank holds the value from before pushAltState.
     */
    public static boolean altStatePushed = false;
    /**
     * Packed percentage weights for toGrey: red in bits 16-23, green in bits 8-15, blue in bits
     * 0-7.
     */
    public int greyWeights = 0;
    /**
     * Shared result of measureFrame, reused by every call, so a caller must copy it before
     * measuring again.
     */
    public static int[] frameBounds = new int[4];
    public static GfxCanvas renderer;

    /**
     * Maps the sprite's 3-bit flip code to the transform value given to renderer.drawRegion, e.g.
     * code 1 becomes 2 and code 4 becomes 5.
     */
    public static final int[] flipTable = new int[]{0, 2, 1, 3, 5, 7, 4, 6};

    public int tileCount;
    public short[] tileX;
    public short[] tileY;
    public short[] tileWidth;
    public short[] tileHeight;
    public int frameCount;
    /**
     * Prefix offsets with frameCount + 1 entries: frame f owns parts frameStarts[f] up to
     * frameStarts[f+1] - 1.
     */
    public short[] frameStarts;
    public int partCount;
    public short[] partX;
    public short[] partY;
    public short[] partTileIndex;
    public byte[] partFlags;
    public int sequenceCount;
    public short[] sequenceStarts;
    public int sequenceFrameCount;
    public short[] sequenceFrames;
    public byte[] sequenceTicks;
    public int bankIndex;
    public Bitmap[] banks;
    public Bitmap[] altBanks;
    /**
     * -1 uses tile indices directly; otherwise variants[variantIndex] remaps each tile index
     * before lookup.
     */
    public int variantIndex = -1;
    public int variantCount = 0;
    public short[][] variants;

    public static final void setRenderer(GfxCanvas renderer) {
        Sprite.renderer = renderer;
    }

    public Sprite(int spriteId) {
        this.spriteId = spriteId;
    }

    public static final void pushAltState(boolean useAltBank) {
        boolean useAlt = useAltBank;
        if (GameCanvas2.mapType == 1) {
            useAlt = false;
        }
        // A second push first undoes the first, so savedAltBank keeps the value from before the
        // outer push.
        if (altStatePushed) {
            popAltState();
        }
        savedAltBank = Sprite.useAltBank;
        Sprite.useAltBank = useAlt;
        altStatePushed = true;
    }

    public static final void setAltBank(boolean useAltBank) {
        boolean useAlt = useAltBank;
        if (GameCanvas2.mapType == 1) {
            useAlt = false;
        }
        Sprite.useAltBank = useAlt;
    }

    public static final void popAltState() {
        // In this case the flag is forced off and altStatePushed stays set.
        if (GameCanvas2.mapType == 1) {
            useAltBank = false;
            return;
        }
        altStatePushed = false;
        useAltBank = savedAltBank;
    }

    /**
     * When the part has bit 4 (axes swapped), a mirror of the frame acts on the other tile axis:
     * transform bit 1 toggles flag bit 2, transform bit 2 toggles flag bit 1, and transform bit 4
     * toggles all three bits. Example: flags 4 with transform 1 gives 6.
     */
    private static int applyFlip(int flags, int transform) {
        if ((flags & 4) == 0) {
            return flags ^ transform;
        }
        int result = flags;
        if ((transform & 1) != 0) {
            result = flags ^ 2;
        }
        if ((transform & 2) != 0) {
            result ^= 1;
        }
        if ((transform & 4) != 0) {
            result ^= 7;
        }
        return result;
    }

    public final void drawSequence(int seqIndex, int frameNum, int posX, int posY, int transform) {
        // frameNum is not checked against getSequenceLength.
        int frameIndex = sequenceFrames[sequenceStarts[seqIndex] + frameNum];
        // With flags 0, applyFlip returns transform unchanged.
        drawFrame(frameIndex, posX, posY, applyFlip(0, transform));
    }

    public final void drawFrame(int frameIndex, int posX, int posY, int transform) {
        if (!GameCanvas2.markersEnabled
                && frameIndex == 96
                && spriteId == 2) {
            return;
        }
        // An exception is logged and the rest of the frame is skipped; parts already drawn stay
        // drawn.
        try {
            int partCnt = frameStarts[frameIndex + 1] - frameStarts[frameIndex];
            for (int i = 0; i < partCnt; i++) {
                drawPart(frameIndex, i, posX, posY, transform);
            }
        } catch (Exception e) {
            e.printStackTrace();
            StateNames.logException("DrawFrame sprite=" + spriteId + ", frame=" + frameIndex, e);
        }
    }

    private void drawPart(int frameIndex, int part, int posX, int posY, int transform) {
        int partIdx = frameStarts[frameIndex] + part;
        int dx = partX[partIdx];
        int dy = partY[partIdx];
        short tileIdx = partTileIndex[partIdx];
        int flags = partFlags[partIdx] & 255;
        int w = 0;
        int h = 0;
        short tileW = tileWidth[tileIdx];
        short tileH = tileHeight[tileIdx];
        // w and h are the part's on-screen size, swapped when the part itself has its axes
        // swapped.
        if ((transform & 7) != 0) {
            if ((flags & 4) == 0) {
                w = tileW;
                h = tileH;
            } else {
                w = tileH;
                h = tileW;
            }
            if ((transform & 1) != 0) {
                // Mirroring keeps the part covering the mirrored span: dx 5 and w 10 give -15, so
                // x 5..15 becomes -15..-5.
                dx = -dx - w;
            }
            if ((transform & 2) != 0) {
                dy = -dy - h;
            }
            if ((transform & 4) != 0) {
                // Swaps axes after any mirroring: (dx, dy) becomes (-dy - h, dx), e.g. (3, 4) with
                // h 8 becomes (-12, 3).
                int tmp = dx;
                dx = -dy - h;
                dy = tmp;
            }
            flags = applyFlip(flags, transform);
        }
        drawTile(tileIdx, posX + dx, posY + dy, flags);
    }

    public final void drawTile(int tileIndex, int destX, int destY, int flipFlags) {
        int resolvedIdx = tileIndex;
        if (variantIndex >= 0) {
            resolvedIdx = variants[variantIndex][tileIndex];
        }
        // Only the low three flag bits pick the flip.
        int flip = flipFlags & 7;
        if (drawMode == 0) {
            Bitmap bank = useAltBank ? this.altBanks[bankIndex] : this.banks[bankIndex];
            renderer.drawRegion(bank, tileX[resolvedIdx], tileY[resolvedIdx],
                    tileWidth[resolvedIdx], tileHeight[resolvedIdx],
                    flipTable[flip], destX, destY, 20);
        } else if (drawMode == 1) {
            // measuring mode: grow the bounding box in frameBounds instead of drawing
            short rw = tileWidth[resolvedIdx];
            short rh = tileHeight[resolvedIdx];
            // Bit 4 swaps axes, so the measured width and height swap as well.
            if ((flip & 4) != 0) {
                rw = tileHeight[resolvedIdx];
                rh = tileWidth[resolvedIdx];
            }
            GameMath.mergeRects(frameBounds, frameBounds,
                    GameMath.setRectOffset(GameMath.scratchRect, destX, destY, rw, rh));
        }
    }

    /**
     * Weighted sum of the channels divided by 100. Example: weights 0x1E3B0B (30, 59, 11) and
     * colour 0xFF8040 give (255·30 + 128·59 + 64·11) / 100 = 159, so the result is 0xFF9F9F9F with
     * alpha kept.
     */
    public final int toGrey(int color) {
        int r = (color & 0xFF0000) >> 16;
        int g = (color & 0xFF00) >> 8;
        int b = color & 0xFF;
        int alpha = color & -16777216;
        int lum = (r * ((greyWeights & 0xFF0000) >> 16) + g * ((greyWeights & 0xFF00) >> 8) + b * (greyWeights & 0xFF)) / 100;
        // Clamped, since weights adding up to more than 100 can overshoot 255.
        if (lum > 255) {
            lum = 255;
        }
        return alpha | (lum << 16 | lum << 8 | lum);
    }

    /**
     * Fields are read in a fixed stream order and the first byte is ignored. On an exception the
     * error is logged and later fields keep their old values.
     */
    public final void loadData(DataReader reader) {
        try {
            reader.read();
            this.tileCount = reader.readUnsignedShort() & '\uffff';
            this.tileX = GameMath.readShorts(reader, this.tileCount, null, 0);
            this.tileY = GameMath.readShorts(reader, this.tileCount, null, 0);
            this.tileWidth = GameMath.readShorts(reader, this.tileCount, null, 0);
            this.tileHeight = GameMath.readShorts(reader, this.tileCount, null, 0);
            this.frameCount = reader.readUnsignedShort() & '\uffff';
            this.frameStarts = new short[this.frameCount + 1];
            this.frameStarts[0] = 0;
            int acc = 0;
            for (int i = 1; i <= this.frameCount; i++) {
                // Each frame's part count is one unsigned byte, so a frame holds at most 255
                // parts; the running total is stored as a short.
                acc += reader.read() & 255;
                this.frameStarts[i] = (short) acc;
            }
            this.partCount = reader.readUnsignedShort() & '\uffff';
            this.partX = GameMath.readShorts(reader, this.partCount, null, 0);
            this.partY = GameMath.readShorts(reader, this.partCount, null, 0);
            // Tile indices take two bytes only when more than 255 tiles exist; otherwise each
            // takes one unsigned byte.
            if (this.tileCount > 255) {
                this.partTileIndex = GameMath.readShorts(reader, this.partCount, null, 0);
            } else {
                this.partTileIndex = GameMath.readUnsignedBytes(reader, this.partCount, null, 0);
            }
            this.partFlags = GameMath.readBytes(reader, this.partCount, null, 0);
            this.sequenceCount = reader.readUnsignedShort() & '\uffff';
            this.sequenceStarts = new short[this.sequenceCount + 1];
            this.sequenceStarts[0] = 0;
            int seqAcc = 0;
            for (int i = 1; i <= this.sequenceCount; i++) {
                seqAcc += reader.read() & 255;
                this.sequenceStarts[i] = (short) seqAcc;
            }
            this.sequenceFrameCount = reader.readUnsignedShort() & '\uffff';
            // Two blocks of one byte per sequence entry are passed over without being stored, and
            // another block follows the ticks.
            reader.skip(this.sequenceFrameCount);
            reader.skip(this.sequenceFrameCount);
            this.sequenceFrames = GameMath.readShorts(reader, this.sequenceFrameCount, null, 0);
            this.sequenceTicks = GameMath.readBytes(reader, this.sequenceFrameCount, null, 0);
            reader.skip(this.sequenceFrameCount);
            this.variantCount = (short) (reader.readUnsignedShort() & '\uffff');
            if (this.variantCount > 0) {
                this.variants = new short[this.variantCount][];
                for (int i = 0; i < this.variantCount; i++) {
                    // Each variant maps every tile, using the same one-or-two-byte width as
                    // partTileIndex.
                    if (this.tileCount > 255) {
                        this.variants[i] = GameMath.readShorts(reader, this.tileCount, null, 0);
                    } else {
                        this.variants[i] = GameMath.readUnsignedBytes(reader, this.tileCount, null, 0);
                    }
                }
            }
        } catch (Exception e) {
            StateNames.logException("XSprite::LoadData", e);
        }
    }

    public final int[] measureFrame(int frameIndex, int posX, int posY, int transform) {
        // Seeds the shared bounds with large sentinel values before tile rectangles are merged in.
        GameMath.setRectOffset(frameBounds, 1073741824, 1073741824, -1073741824, -1073741824);
        int savedMode = drawMode;
        // Measuring reuses the drawing path; the previous mode is restored after drawFrame, which
        // catches its own exceptions.
        drawMode = 1;
        drawFrame(frameIndex, posX, posY, transform);
        drawMode = savedMode;
        return frameBounds;
    }

    public final int getSequenceLength(int index) {
        // Number of frame entries in a sequence, taken from consecutive prefix offsets.
        return this.sequenceStarts[index + 1] - this.sequenceStarts[index];
    }

    public final int getFrameTicks(int seqIndex, int frameNum) {
        // Ticks are stored as bytes and read as 0..255.
        return this.sequenceTicks[this.sequenceStarts[seqIndex] + frameNum] & 255;
    }

    /**
     * altBanks gets the same Bitmap references as banks, so both modes draw identical images.
     */
    public final void copyBanks(boolean keepBanks, boolean makeGrey) {
        int bankCount = this.banks.length;
        this.altBanks = new Bitmap[bankCount];
        System.arraycopy(this.banks, 0, this.altBanks, 0, bankCount);
    }

    public final void convertBanks(boolean keepBanks, boolean makeGrey) {
        int bankCount = this.banks.length;
        this.altBanks = new Bitmap[bankCount];
        // Every bank is treated as having the size of banks[0], which also sets the shared pixel
        // buffer's size.
        int w = this.banks[0].getWidth();
        int h = this.banks[0].getHeight();
        int[] buffer = new int[w * h];
        int idx;
        int rowEnd;
        int endIdx;
        int rowStart;
        for (int bank = 0; bank < bankCount; bank++) {
            this.banks[bank].getRgb(buffer, 0, w, 0, 0, w, h);
            idx = 0;
            endIdx = w * h;
            rowStart = 0;
            // keep every second pixel of every second row
            while (rowStart < endIdx) {
                rowEnd = rowStart + w;
                for (int p = rowStart; p < rowEnd; p += 2) {
                    // Compacting in place works because the write index idx never gets ahead of
                    // the read index p.
                    buffer[idx++] = makeGrey ? this.toGrey(buffer[p]) : buffer[p];
                }
                rowStart += w << 1;
            }
            // Sizes round up to match the sampling: a width of 101 keeps columns 0, 2, …, 100,
            // which is 51 pixels.
            this.altBanks[bank] = Dispatcher.createBitmap(buffer, (w >> 1) + (w & 1),
                    (h >> 1) + (h & 1), 256);
            if (!keepBanks) {
                this.banks[bank] = null;
            }
        }
        if (!keepBanks) {
            this.banks = null;
            int odd;
            // Sprite 0 rounds tile positions up and sizes down; the others round positions down
            // and sizes up. Example: x 5, width 9 gives 3 and 4 for sprite 0, and 2 and 5
            // otherwise.
            if (spriteId == 0) {
                for (idx = 0; idx < tileCount; idx++) {
                    odd = tileX[idx] & 1;
                    tileX[idx] = (short) ((tileX[idx] >> 1) + odd);
                    odd = tileY[idx] & 1;
                    tileY[idx] = (short) ((tileY[idx] >> 1) + odd);
                    tileWidth[idx] = (short) (tileWidth[idx] >> 1);
                    tileHeight[idx] = (short) (tileHeight[idx] >> 1);
                }
            } else {
                for (idx = 0; idx < tileCount; idx++) {
                    tileX[idx] = (short) (tileX[idx] >> 1);
                    tileY[idx] = (short) (tileY[idx] >> 1);
                    odd = tileWidth[idx] & 1;
                    tileWidth[idx] = (short) ((tileWidth[idx] >> 1) + odd);
                    odd = tileHeight[idx] & 1;
                    tileHeight[idx] = (short) ((tileHeight[idx] >> 1) + odd);
                }
            }
            // Part offsets are halved by an arithmetic shift, which rounds toward negative
            // infinity, so -3 becomes -2.
            for (endIdx = 0; endIdx < partX.length; endIdx++) {
                short[] coords = partX;
                coords[endIdx] = (short) (coords[endIdx] >> 1);
                coords = partY;
                coords[endIdx] = (short) (coords[endIdx] >> 1);
            }
        }
    }
}
