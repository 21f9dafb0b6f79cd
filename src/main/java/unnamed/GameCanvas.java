/*
 * Turns key events into bit masks and runs a fixed-rate game loop on a thread of its own. The key
 * callbacks OR each key's bit into held and newlyPressed and queue it. Each frame the loop takes,
 * under the class lock, a snapshot of newlyPressed into pressed and drains the queue. It then
 * passes each queued bit to the game's handleKey, calls update once and waits for the repaint. The
 * key state is static and shared. The game is created on the loop thread, so paint draws black
 * until it exists.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The application canvas: maps the keys to the bits the game tests and runs the game's thread.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Target frame length in ms. The loop sleeps whatever remains of it.
     */
    private static final int FRAME_TIME = 60;
    /**
     * Set by each constructor call, so getInstance returns the last canvas created, or null before
     * any.
     */
    private static GameCanvas instance;
    private static int held;
    /**
     * Snapshot of newlyPressed taken at the start of each frame, so wasKeyPressed answers true for
     * that one frame only.
     */
    private static int pressed;
    private static int newlyPressed;
    /**
     * Presses in arrival order, at most 32 between two frames.
     */
    private static int[] queue = new int[32];
    private static int queued;
    private long startTime;
    private GameCanvas2 game;
    private GfxCanvas gfx = new GfxCanvas();

    public GameCanvas() {
        instance = this;
        setFullScreenMode(true);
        startTime = System.currentTimeMillis();
        new Thread(this).start();
    }

    public static GameCanvas getInstance() {
        return instance;
    }

    public final long getElapsedTime() {
        return System.currentTimeMillis() - startTime;
    }

    /** Some key of the mask is held down. */
    public static boolean isKeyPressed(int mask) {
        return (held & mask) != 0;
    }

    /** Some key of the mask went down since the previous frame. */
    public static boolean wasKeyPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static synchronized void resetKeys(int n) {
        held = 0;
        pressed = 0;
        newlyPressed = 0;
    }

    /** 1 up, 2 down, 4 left, 8 right, 16 fire, 32 left soft, 64 right soft, 1<<(7+n) number key n, 524288 clear. */
    public final int keyBit(int keyCode) {
        // The MIDP number key codes KEY_NUM0..KEY_NUM9 are consecutive, so KEY_NUM5 gives 1 << 12
        // = 4096.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (7 + keyCode - KEY_NUM0);
        }
        // The raw soft and clear codes are tested before getGameAction, so they always get their
        // fixed bits.
        switch (keyCode) {
            case -6:
                return 32;
            case -7:
                return 64;
            case -8:
                return 524288;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
        }
        // An unmapped key gives 0. That sets no bit and is not queued.
        return 0;
    }

    public final void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        // This is the same lock run takes for its snapshot, so a press lands either wholly in this
        // frame or wholly in the next.
        synchronized (GameCanvas.class) {
            held |= bit;
            newlyPressed |= bit;
            // Once 32 presses wait, further ones only set the masks and never reach handleKey.
            if (bit != 0 && queued < queue.length) {
                queue[queued++] = bit;
            }
        }
    }

    public final void keyReleased(int keyCode) {
        synchronized (GameCanvas.class) {
            // Only held loses the bit, so a tap released before the next frame still shows in
            // pressed.
            held &= ~keyBit(keyCode);
        }
    }

    public final void paint(Graphics g) {
        if (game == null) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            return;
        }
        gfx.setGraphics(g);
        game.paintScreen(gfx);
    }

    public final void hideNotify() {
        if (game != null) {
            game.onPause();
        }
    }

    public final void showNotify() {
        if (game != null) {
            game.resumeFromPause();
        }
    }

    /** The program ends: the game keeps its options. */
    public final void quit() {
        if (game != null) {
            game.onQuit();
        }
    }

    /** The game's thread: the queued keys, one update and one paint a frame. */
    public final void run() {
        // The field is assigned only after initialize returns, so paint, hideNotify and showNotify
        // skip the game until then.
        GameCanvas2 created = new GameCanvas2(this);
        created.initialize();
        game = created;
        // handleKey runs on this copy outside the lock. Presses arriving meanwhile queue for the
        // next frame.
        int[] keys = new int[queue.length];
        while (true) {
            long frameStart = System.currentTimeMillis();
            // One timestamp per frame goes to every handleKey and to update.
            long now = getElapsedTime();
            int count;
            synchronized (GameCanvas.class) {
                pressed = newlyPressed;
                newlyPressed = 0;
                count = queued;
                System.arraycopy(queue, 0, keys, 0, count);
                queued = 0;
            }
            for (int i = 0; i < count; i++) {
                game.handleKey(keys[i], now);
            }
            game.update(now);
            repaint();
            // This blocks until paint has run, so the next update never overlaps drawing.
            serviceRepaints();
            // A 45 ms frame sleeps 15 ms. A 70 ms frame gives -10 and sleeps 1 ms, so the loop
            // always yields.
            long wait = FRAME_TIME - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
                // An interrupt ends the loop and the thread.
                return;
            }
        }
    }
}
