/*
 * Shows one of two splash canvases, picked by AppConfig.useSplashCanvas2, on the first startApp
 * call and hands this MIDlet to it; later startApp calls and startBaseApp run the SDK's own
 * startApp.
 */
package syvovio.midp20;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Display;

import unnamed.SplashCanvas;
import unnamed.AppConfig;
import unnamed.SplashCanvas2;

public class MIDlet extends SDKMIDlet {
    public boolean firstRun = true;
    public final void startApp() {
        // The first start shows a splash screen instead of starting the SDK app
        if (firstRun) {
            // Cleared before the splash is shown, so a later startApp, such as after a resume,
            // takes the SDK path.
            firstRun = false;
            if (AppConfig.useSplashCanvas2) {
                Display.getDisplay(this).setCurrent(new SplashCanvas2(this));
            } else {
                Display.getDisplay(this).setCurrent(new SplashCanvas(this));
            }
        } else {
            super.startApp();
        }
    }
    /**
     * Skips the firstRun check and leaves the flag unchanged.
     */
    public final void startBaseApp() {
        super.startApp();
    }
}
