/*
 * Decodes nested int arrays from a DataReader, where each dimension starts with a short length and
 * the ints follow in order; the 3D reader hands each slice to the 2D reader, which hands each row
 * to the flat reader.
 */
package unnamed;

import java.io.IOException;

public final class ArrayReader {

    public static final int[] readIntArray(DataReader r, int count, int[] out, int offset) throws IOException {
        // A zero or negative count reads nothing and returns out as given, which may be null.
        if (count > 0) {
            if (out == null) {
                out = new int[count];
            }
            for (int i = 0; i < count; i++) {
                out[i] = r.readInt();
            }
        }
        return out;
    }

    public static final int[][] readIntArray2D(DataReader r, int[][] out) throws IOException {
        short len1 = r.readShort();
        // Lengths are signed shorts, so a zero or negative outer length consumes no further input.
        if (len1 > 0) {
            if (out == null) {
                out = new int[len1][];
            }
            for (int i = 0; i < len1; i++) {
                int len2 = r.readShort();
                // Rows with a non-positive length keep their old value, which is null in a freshly
                // made array.
                if (len2 > 0) {
                    out[i] = readIntArray(r, len2, out[i], 0);
                }
            }
        }
        return out;
    }

    public static final int[][][] readIntArray3D(DataReader r, int[][][] out) throws IOException {
        short len1 = r.readShort();
        if (len1 > 0) {
            if (out == null) {
                out = new int[len1][][];
            }
            for (int i = 0; i < len1; i++) {
                // Each slice reads its own outer length before its rows.
                out[i] = readIntArray2D(r, out[i]);
            }
        }
        return out;
    }
}
