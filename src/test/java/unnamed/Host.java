package unnamed;

import com.ea.sdk.SDKMIDlet;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, as the README's start command does in a window,
 * and drives it with key events. Each test class runs in a JVM of its own (see the pom), so each
 * starts the program afresh with empty record stores.
 */
final class Host {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FRAME = 60;
    private static boolean started;

    /** Starts the MIDlet; returns once its splash is on the screen. */
    static synchronized void start() throws InterruptedException {
        // The MIDlet starts once per JVM. A later call still waits for the splash, so it fails
        // once the splash is gone.
        if (!started) {
            started = true;
            // The device is sized 240 by 320, the screen size the game draws for.
            Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320",
                    "--propertiesjad", "wargame.jad", "syvovio.midp20.MIDlet"});
        }
        check("splash shown", waitFor(5000, new Condition() {
            public boolean holds() {
                return SDKMIDlet.b != null && Display.getDisplay(SDKMIDlet.b).getCurrent() instanceof SplashCanvas2;
            }
        }));
    }

    /** Starts the MIDlet, answers the splash's sound question with no and waits for the game canvas. */
    static GameCanvas startGame() throws InterruptedException {
        start();
        SplashCanvas2 splash = (SplashCanvas2) Display.getDisplay(SDKMIDlet.b).getCurrent();
        Thread.sleep(2200);
        splash.keyPressed(splash.leftKey);
        check("game canvas shown", waitFor(10000, new Condition() {
            public boolean holds() {
                return Display.getDisplay(SDKMIDlet.b).getCurrent() instanceof GameCanvas
                        && GameCanvas2.menu != null;
            }
        }));
        return GameCanvas.getInstance();
    }

    /** Presses and releases a key, then lets a few frames run. */
    static void press(int keyCode) throws InterruptedException {
        GameCanvas canvas = GameCanvas.getInstance();
        canvas.keyPressed(keyCode);
        // Two frames down and two frames up, 240 ms in all, so the game's frames see both the
        // press and the release.
        Thread.sleep(2 * FRAME);
        canvas.keyReleased(keyCode);
        Thread.sleep(2 * FRAME);
    }

    static void fire() throws InterruptedException {
        press(Canvas.KEY_NUM5);
    }

    static void action(int gameAction) throws InterruptedException {
        press(GameCanvas.getInstance().getKeyCode(gameAction));
    }

    /** Waits for MenuScreen mode m on the menu screen, its transition done. */
    static boolean waitForMenu(final int m) throws InterruptedException {
        return waitFor(15000, new Condition() {
            public boolean holds() {
                return GameCanvas2.currentScreen == 2 && GameCanvas2.menu.currentMode == m && !GameCanvas2.menu.transitioning;
            }
        });
    }

    /** Moves the menu cursor down to the entry with text id, then selects it. */
    static void select(int[] entries, int id) throws InterruptedException {
        // Bounded by the entry count: an id not in the list stops after one pass and fails the
        // check.
        for (int i = 0; i < entries.length && entries[GameCanvas2.menu.selectedIndex] != id; i++) {
            action(Canvas.DOWN);
        }
        check("entry " + id, entries[GameCanvas2.menu.selectedIndex] == id);
        fire();
    }

    static void frames(int n) throws InterruptedException {
        // The long cast keeps large frame counts from overflowing int.
        Thread.sleep((long) n * FRAME);
    }

    /** Waits up to ms for the condition, checking every 20 ms. */
    static boolean waitFor(long ms, Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the deadline, so one already true returns at once, even
        // with ms 0. A late answer can overrun ms by one 20 ms sleep.
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    static boolean waitForScreen(final int screen) throws InterruptedException {
        return waitFor(15000, new Condition() {
            public boolean holds() {
                return GameCanvas2.currentScreen == screen;
            }
        });
    }

    static void check(String what, boolean ok) {
        if (!ok) {
            // An AssertionError fails the JUnit test the same way an assert does.
            throw new AssertionError(what);
        }
    }

    interface Condition {
        boolean holds();
    }
}
