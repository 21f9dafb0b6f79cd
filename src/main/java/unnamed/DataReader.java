package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * A big-endian stream over one resource, opened by number: resource n is the file "/res/" + n.
 * The static loaders read whole resources; the bytes read are cached until releaseBuffers().
 */
public final class DataReader extends DataInputStream {
    private static Hashtable cache = new Hashtable();

    /** Opens resource id; available() counts the bytes left in it. */
    public DataReader(int id) throws IOException {
        // The whole resource is held in memory, so available() is exact.
        super(new ByteArrayInputStream(load(id)));
    }

    private static byte[] load(int id) throws IOException {
        Integer key = new Integer(id);
        // Every reader of an id shares the same cached array. A change to the array made through
        // readBytes is seen by later reads.
        byte[] data = (byte[]) cache.get(key);
        if (data == null) {
            InputStream in = DataReader.class.getResourceAsStream("/res/" + id);
            if (in == null) {
                throw new IOException("no resource " + id);
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                int count;
                while ((count = in.read(chunk)) > 0) {
                    out.write(chunk, 0, count);
                }
                data = out.toByteArray();
            } finally {
                in.close();
            }
            cache.put(key, data);
        }
        return data;
    }

    /** The whole resource, or null if it can't be read. */
    public static final byte[] readBytes(int id) {
        try {
            return load(id);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Image id (a PNG) once per entry of variants: -1 gives the image as stored, any other value is
     * the resource of a colour map (an int[] table as ArrayReader reads it: s16 n, n x s32, holding
     * pairs from-RGB, to-RGB) applied to the image. An entry that can't be made is null.
     */
    public static final Bitmap[] readImages(int id, int[] variants) {
        Bitmap[] images = new Bitmap[variants.length];
        // The image is decoded once and shared by every variant.
        Image base = createImage(id);
        if (base != null) {
            for (int i = 0; i < variants.length; i++) {
                try {
                    // A variant that fails stays null while the others are still made.
                    images[i] = new Bitmap(variants[i] == -1 ? base : recolour(base, variants[i]));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return images;
    }

    /** Image id, or null if it can't be read. */
    public static final Bitmap loadImage(int id) {
        Image image = createImage(id);
        return image == null ? null : new Bitmap(image);
    }

    private static Image createImage(int id) {
        try {
            byte[] png = load(id);
            return Image.createImage(png, 0, png.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Image recolour(Image base, int mapId) throws IOException {
        DataReader reader = new DataReader(mapId);
        int[] map = ArrayReader.readIntArray(reader, reader.readShort(), null, 0);
        reader.close();
        int w = base.getWidth();
        int h = base.getHeight();
        int[] rgb = new int[w * h];
        base.getRGB(rgb, 0, w, 0, 0, w, h);
        if (map != null) {
            for (int p = 0; p < rgb.length; p++) {
                for (int k = 0; k + 1 < map.length; k += 2) {
                    // Only RGB is compared, and the first matching pair wins. The pixel's alpha is
                    // kept, so 0x80FF0000 with the pair 0xFF0000 to 0x00FF00 gives 0x8000FF00.
                    if (((rgb[p] ^ map[k]) & 0xffffff) == 0) {
                        rgb[p] = (rgb[p] & 0xff000000) | (map[k + 1] & 0xffffff);
                        break;
                    }
                }
            }
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    /** Drops the cached resource bytes. */
    public static final void releaseBuffers() {
        // The next load of an id reads the resource again.
        cache.clear();
    }
}
