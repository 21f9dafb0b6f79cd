package unnamed;

/**
 * The static camera over a 240x320 view. The centre is kept in 24.8 fixed point
 * world pixels; callers read it in three forms: top-left in pixels (cameraX/Y),
 * top-left in fixed point (offsetX/Y, not pixels) and centre in fixed point (getX/getY).
 */
public final class Camera {
    // top-left of the view in world pixels: screen = world - camera
    public static int cameraX;
    public static int cameraY;
    // top-left of the view in fixed point (centre - 120<<8, centre - 160<<8)
    public static int offsetX;
    public static int offsetY;
    // non-zero while a moveTo pan runs
    public static int state;
    private static int centerX;
    private static int centerY;
    private static int targetX;
    private static int targetY;
    // moveTo speed in pixels per tick
    private static int speed;
    private static boolean locked;
    private static boolean following;

    public static final int getX() {
        return centerX;
    }

    public static final int getY() {
        return centerY;
    }

    // Jumps the centre at once; the target goes along so apply() does not pull back.
    public static final void setPosition(int x, int y) {
        centerX = x;
        centerY = y;
        targetX = x;
        targetY = y;
        refresh();
    }

    // Jumps the centre at once, cancels a pan and keeps the view inside the map.
    public static final void centerOn(int x, int y) {
        state = 0;
        setPosition(x, y);
        applyBounds();
    }

    public static final void setTarget(int x, int y) {
        targetX = x;
        targetY = y;
    }

    // Scripted pan: state stays 1 until the centre reaches the target.
    public static final void moveTo(int x, int y, int speed) {
        setTarget(x, y);
        Camera.speed = speed;
        state = 1;
    }

    // A locked camera holds its centre.
    public static final void setLocked(boolean locked) {
        Camera.locked = locked;
    }

    // While following (aiming, manning a gun) the camera eases towards its target.
    public static final void setFollowing(boolean following) {
        Camera.following = following;
    }

    // Per-tick step towards the target, then the clamp to the map.
    public static final void apply() {
        if (!locked) {
            int dx = clamp(targetX, TileMap.mapPixelWidth, 120) - centerX;
            int dy = clamp(targetY, TileMap.mapPixelHeight, 160) - centerY;
            if (state != 0) {
                int dist = GameMath.approxDistance(dx >> 8, dy >> 8);
                if (dist <= speed || speed <= 0) {
                    state = 0;
                } else {
                    dx = dx * speed / dist;
                    dy = dy * speed / dist;
                }
            } else if (following) {
                dx /= 2;
                dy /= 2;
            }
            centerX += dx;
            centerY += dy;
        }
        applyBounds();
    }

    // Keeps the view inside the map (TileMap.mapPixelWidth x mapPixelHeight).
    public static final void applyBounds() {
        centerX = clamp(centerX, TileMap.mapPixelWidth, 120);
        centerY = clamp(centerY, TileMap.mapPixelHeight, 160);
        refresh();
    }

    // A centre coordinate kept half a view (half, in pixels) inside a map size pixels long.
    private static int clamp(int v, int size, int half) {
        if (v > size - half << 8) {
            v = size - half << 8;
        }
        if (v < half << 8) {
            v = half << 8;
        }
        return v;
    }

    private static void refresh() {
        offsetX = centerX - 30720;
        offsetY = centerY - 40960;
        cameraX = offsetX >> 8;
        cameraY = offsetY >> 8;
    }
}
