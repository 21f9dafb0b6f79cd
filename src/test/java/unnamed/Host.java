package unnamed;

import org.microemu.app.Headless;

/** Starts the game once in MicroEmulator's headless host, as the README's start command does in a window. */
final class Host {
    private static boolean started;

    static synchronized void start() {
        if (!started) {
            started = true;
            Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320",
                    "--propertiesjad", "wargame.jad", "syvovio.midp20.MIDlet"});
        }
    }

    /** Waits up to ms for the condition, checking every 20 ms. */
    static boolean waitFor(long ms, Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    interface Condition {
        boolean holds();
    }
}
