/*
 * Thin adapter that passes each drawing call unchanged to the MIDP Graphics object it holds, so
 * game code can draw without using lcdui types directly. setGraphics has to be called before any
 * draw method, because every method dereferences the graphics field. Bitmap arguments are
 * unwrapped to their image field on the way through.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GfxCanvas
{
    public Graphics graphics;

    public final void setGraphics(Object g)
    {
        // The cast throws ClassCastException if g is not an lcdui Graphics.
        graphics = (Graphics)g;
    }

    public final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        graphics.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    public final void drawLine(int x1, int y1, int x2, int y2)
    {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void drawRect(int x, int y, int width, int height)
    {
        graphics.drawRect(x, y, width, height);
    }

    public final void drawRegion(Bitmap bitmap, int src_x, int src_y, int width, int height, int transform, int x_dest, int y_dest, int anchor)
    {
        // Only the source rectangle of bitmap.image is copied, with the MIDP transform and anchor
        // constants applied at the destination.
        graphics.drawRegion(bitmap.image,src_x, src_y, width, height, transform, x_dest, y_dest, anchor);
    }

    public final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        graphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    public final void fillRect(int x, int y, int width, int height)
    {
        graphics.fillRect(x, y, width, height);
    }

    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public final int getColor()
    {
        return graphics.getColor();
    }

    public final void setClip(int x, int y, int width, int height)
    {
        graphics.setClip(x, y, width, height);
    }

    public final void setColor(int RGB)
    {
        graphics.setColor(RGB);
    }

    public final void drawImage(Bitmap img, int x, int y, int anchor)
    {
        graphics.drawImage(img.image, x, y, anchor);
    }
}
