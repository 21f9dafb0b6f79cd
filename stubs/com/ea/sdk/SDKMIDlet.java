// Stand-in for the maker's SDK base MIDlet (com.ea.sdk.SDKMIDlet), which can't be had.
// Only the members the game calls, worked out from their callers.
package com.ea.sdk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class SDKMIDlet extends MIDlet {
    public static SDKMIDlet b;
    private GameCanvas canvas;

    public SDKMIDlet() {
        b = this;
    }

    /** An application property (JAD or manifest), never null. */
    public static String a(String key) {
        String value = b.getAppProperty(key);
        return value == null ? "" : value;
    }

    /** Quits the application. */
    public static void d() {
        b.destroyApp(true);
        b.notifyDestroyed();
    }

    /** The first call creates and shows the game canvas, later calls resume it. */
    public void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        } else {
            canvas.showNotify();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    /** The host suspends the application: the game pauses as when its canvas is hidden. */
    public void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.quit();
        }
    }
}
