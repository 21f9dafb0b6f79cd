/*
 * Static helpers for bit flags, bulk reads from a DataReader, axis-aligned rectangles stored as
 * int[4] {left, top, right, bottom}, a seeded pseudo-random generator, a quicksort that keeps a
 * second array paired with the keys, and 2D collision tests between rectangles, circles and
 * points. The random state lives in the static seed, and sorting runs through the static sortKeys
 * and sortValues fields, so nested or concurrent sorts would overwrite each other. Rectangle and
 * circle tests use inclusive comparisons, so shapes that only touch count as overlapping.
 */
package unnamed;

import java.io.IOException;

public final class GameMath {

    /**
     * A shared four-element buffer for callers that need a temporary rectangle without allocating
     * one.
     */
    public static int[] scratchRect;

    public static long seed;

    public static int[] sortKeys;
    public static int[] sortValues;

    static {
        scratchRect = new int[4];
        seed = 0L;
        sortKeys = null;
        sortValues = null;
    }

    public static final boolean testBits(int flags, int mask) {
        if ((flags & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final int clearBits(int value, int mask) {
        return value & ~mask;
    }

    public static final int setBits(int value, int mask) {
        return value | mask;
    }

    /**
     * Allocates out when it is null. When count is zero or less, out is returned as passed in,
     * which may be null. Fills indices 0 to count-1.
     */
    public static final byte[] readBytes(DataReader r, int count, byte[] out, int offset) throws IOException {
        if (count > 0) {
            if (out == null) {
                out = new byte[count];
            }
            for (int i = 0; i < count; i++) {
                out[i] = (byte)r.read();
            }
        }
        return out;
    }

    public static final short[] readShorts(DataReader r, int count, short[] out, int offset) throws IOException {
        if (count > 0) {
            if (out == null) {
                out = new short[count];
            }
            // Filling starts at offset and stops before count, so count works as an end index
            // here, not a length.
            for (int i = offset; i < count; i++) {
                out[i] = r.readShort();
            }
        }
        return out;
    }

    public static final short[] readUnsignedBytes(DataReader r, int count, short[] out, int offset) throws IOException {
        if (count > 0) {
            if (out == null) {
                out = new short[count];
            }
            for (int i = 0; i < count; i++) {
                // Masking keeps each value in 0..255 instead of sign-extending it.
                out[i] = (short)(r.read() & 0xff);
            }
        }
        return out;
    }

    /**
     * Turns an origin plus a size into corner form; example: (2, 3, 10, 5) gives {2, 3, 12, 8}.
     */
    public static final int[] setRectOffset(int[] out, int ox, int oy, int w, int h) {
        out[0] = ox;
        out[1] = oy;
        out[2] = ox + w;
        out[3] = oy + h;
        return out;
    }

    public static final int[] setRect(int[] out, int x1, int y1, int x2, int y2) {
        out[0] = x1;
        out[1] = y1;
        out[2] = x2;
        out[3] = y2;
        return out;
    }

    /**
     * out may be the same array as a or b, because each slot reads both inputs before that slot is
     * written.
     */
    public static final void mergeRects(int[] out, int[] a, int[] b) {
        out[0] = Math.min(a[0], b[0]);
        out[1] = Math.min(a[1], b[1]);
        out[2] = Math.max(a[2], b[2]);
        out[3] = Math.max(a[3], b[3]);
    }

    public static final boolean containsPoint(int[] rect, int x, int y) {
        if (x >= rect[0]
            && y >= rect[1]
            && x <= rect[2]
            && y <= rect[3]) {
            return true;
        }
        return false;
    }

    public static final void inflateRect(int[] out, int[] src, int amount) {
        out[0] = src[0] - amount;
        out[1] = src[1] - amount;
        out[2] = src[2] + amount;
        out[3] = src[3] + amount;
    }

    /**
     * The overlap runs from the larger left/top to the smaller right/bottom and is empty only when
     * it inverts, so rectangles sharing an edge intersect.
     */
    public static final boolean rectsIntersect(int[] a, int[] b) {
        int left = Math.max(a[0], b[0]);
        int top = Math.max(a[1], b[1]);
        int right = Math.min(a[2], b[2]);
        int bottom = Math.min(a[3], b[3]);
        if (left > right) {
            return false;
        }
        if (top > bottom) {
            return false;
        }
        return true;
    }

    public static final boolean rectContainsRect(int[] outer, int[] inner) {
        if (outer[0] <= inner[0]
            && outer[2] >= inner[2]
            && outer[1] <= inner[1]
            && outer[3] >= inner[3]) {
            return true;
        }
        return false;
    }

    public static final int nextRandom() {
        // Uses the same multiplier, increment and 48-bit mask as java.util.Random; the result is
        // bits 16 to 47 of the new state, read as a signed int.
        seed = seed * 25214903917L + 11L;
        seed &= 281474976710655L;
        return (int)((seed & 281470681743360L) >>> 16);
    }

    public static final int nextRandomBelow(int bound) {
        if (bound == 0) {
            return 0;
        }
        // Math.abs removes the sign before the remainder is taken.
        return Math.abs(nextRandom()) % bound;
    }

    public static final int randomInRange(int min, int max) {
        // Both ends are inclusive: the range 3..5 uses modulus 3.
        return min + Math.abs(nextRandom()) % (max - min + 1);
    }

    public static final void setSeed(long s) {
        // Mixes the seed with the multiplier the way java.util.Random.setSeed does, so equal seeds
        // give equal sequences.
        seed = (s ^ 25214903917L) & 281474976710655L;
    }

    /**
     * hi is inclusive. values may be null; when it is not, every swap moves it along with keys so
     * pairs stay together.
     */
    public static final void sortIndexed(int[] keys, int[] values, int lo, int hi) {
        sortKeys = keys;
        sortValues = values;
        quickSortRange(lo, hi);
    }

    public static final void quickSortRange(int left, int right) {
        if (right <= left) {
            return;
        }
        // The first element is the pivot and is parked at right during partitioning. Keys not
        // above it move to the front, and then it is swapped to store, its final place. Example:
        // {3,1,4,2} becomes {2,1,4,3}, and the final swap gives {2,1,3,4} with the pivot at index
        // 2.
        int pivotIndex = left;
        int pivotValue = sortKeys[pivotIndex];
        swapElements(pivotIndex, right);
        int store = left;
        for (int i = left; i < right; i++) {
            if (sortKeys[i] <= pivotValue) {
                swapElements(store, i);
                store++;
            }
        }
        swapElements(store, right);
        quickSortRange(left, store - 1);
        quickSortRange(store + 1, right);
    }

    public static final void swapElements(int i, int j) {
        int temp = sortKeys[i];
        sortKeys[i] = sortKeys[j];
        sortKeys[j] = temp;
        if (sortValues != null) {
            temp = sortValues[i];
            sortValues[i] = sortValues[j];
            sortValues[j] = temp;
        }
    }

    /**
     * Shape arrays: [0] is the type (0 none, 2 rectangle, any other nonzero value a circle), [1]
     * and [2] are a signed offset from the given position, [3] is the width or diameter and [4]
     * the height, both unsigned bytes. Example: a diameter byte of 10 gives radius 5, centered at
     * the offset point. Mixed pairs always pass the rectangle first.
     */
    public static final boolean shapesCollide(int x1, int y1, byte[] shapeA, int x2, int y2, byte[] shapeB) {
        byte typeA = shapeA[0];
        byte typeB = shapeB[0];
        if (typeA == 0 || typeB == 0) {
            return false;
        }
        if (typeA == typeB) {
            if (typeA == 2) {
                return rectsOverlap(
                                    x1 + shapeA[1],
                                    y1 + shapeA[2],
                                    shapeA[3] & 0xff,
                                    shapeA[4] & 0xff,
                                    x2 + shapeB[1],
                                    y2 + shapeB[2],
                                    shapeB[3] & 0xff,
                                    shapeB[4] & 0xff);
            }
            return circlesIntersect(
                                    x1 + shapeA[1],
                                    y1 + shapeA[2],
                                    (shapeA[3] & 0xff) >> 1,
                                    x2 + shapeB[1],
                                    y2 + shapeB[2],
                                    (shapeB[3] & 0xff) >> 1);
        } else if (typeA == 2) {
            return rectCircleIntersect(
                                       x1 + shapeA[1],
                                       y1 + shapeA[2],
                                       shapeA[3] & 0xff,
                                       shapeA[4] & 0xff,
                                       x2 + shapeB[1],
                                       y2 + shapeB[2],
                                       (shapeB[3] & 0xff) >> 1);
        }
        return rectCircleIntersect(
                                   x2 + shapeB[1],
                                   y2 + shapeB[2],
                                   shapeB[3] & 0xff,
                                   shapeB[4] & 0xff,
                                   x1 + shapeA[1],
                                   y1 + shapeA[2],
                                   (shapeA[3] & 0xff) >> 1);
    }

    public static final boolean rectCircleIntersect(int rx, int ry, int rw, int rh, int cx, int cy, int cr) {
        int dist = 0;
        int right = rx + rw;
        int xDiff;
        // Only an axis on which the center lies outside the rectangle adds to the squared distance
        // from the nearest rectangle point; a center inside the rectangle gives 0. Example: rect
        // 0,0,10,10 and center 13,14 with radius 5 give 3*3 + 4*4 = 25 <= 25, so they touch.
        if (cx > right) {
            xDiff = cx - rx - rw;
            dist += xDiff * xDiff;
        } else if (cx < rx) {
            xDiff = cx - rx;
            dist += xDiff * xDiff;
        }
        int bottom = ry + rh;
        int yDiff;
        if (cy > bottom) {
            yDiff = cy - ry - rh;
            dist += yDiff * yDiff;
        } else if (cy < ry) {
            yDiff = cy - ry;
            dist += yDiff * yDiff;
        }
        if (dist <= cr * cr) {
            return true;
        }
        return false;
    }

    public static final boolean circlesIntersect(int cx1, int cy1, int cr1, int cx2, int cy2, int cr2) {
        int dx = cx1 - cx2;
        int dy = cy1 - cy2;
        int rSum = cr1 + cr2;
        // Comparing squared distances avoids taking a square root.
        if (dx * dx + dy * dy <= rSum * rSum) {
            return true;
        }
        return false;
    }

    public static final boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        if (ax + aw < bx) {
            return false;
        }
        if (ax > bx + bw) {
            return false;
        }
        if (ay + ah < by) {
            return false;
        }
        if (ay > by + bh) {
            return false;
        }
        return true;
    }

    public static final boolean pointInCircle(int px, int py, int cx, int cy, int cr) {
        int dx = px - cx;
        int dy = py - cy;
        if (dx * dx + dy * dy <= cr * cr) {
            return true;
        }
        return false;
    }

    public static final boolean pointInRect(int px, int py, int rx, int ry, int rw, int rh) {
        if (px < rx) {
            return false;
        }
        if (px > rx + rw) {
            return false;
        }
        if (py < ry) {
            return false;
        }
        if (py > ry + rh) {
            return false;
        }
        return true;
    }

    /**
     * Approximates sqrt(dx² + dy²) as (246*max + 102*min) / 256 using only shifts and adds.
     * Example: 3, 4 gives (984 + 306) >> 8 = 5.
     */
    public static final int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int min;
        int max;
        if (dx < dy) {
            min = dx;
            max = dy;
        } else {
            min = dy;
            max = dx;
        }
        int result = (max << 8) + (max << 3) - (max << 4) - (max << 1) + (min << 7)
            - (min << 5) + (min << 3) - (min << 1);
        return result >> 8;
    }
}
