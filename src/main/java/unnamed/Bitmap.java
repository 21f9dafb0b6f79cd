package unnamed;

import javax.microedition.lcdui.Image;

/** An lcdui Image as the game passes it around (sprite banks, font images, the logo). */
public final class Bitmap {
    public Image image;

    public Bitmap(Image image) {
        this.image = image;
    }

    public final int getWidth() {
        return image.getWidth();
    }

    public final int getHeight() {
        return image.getHeight();
    }

    /** ARGB pixels of a region, as Image.getRGB. */
    public final void getRgb(int[] out, int offset, int scanLength, int x, int y, int width, int height) {
        image.getRGB(out, offset, scanLength, x, y, width, height);
    }
}
