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

    /** The first call creates and shows the game canvas, later calls show it again. */
    public void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.quit();
        }
    }
}
