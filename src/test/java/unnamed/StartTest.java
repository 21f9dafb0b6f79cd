package unnamed;

import static org.junit.Assert.assertTrue;

import com.ea.sdk.SDKMIDlet;
import javax.microedition.lcdui.Display;
import org.junit.Test;

public class StartTest {
    @Test
    public void splashRunsToTheGameCanvas() throws Exception {
        Host.start();
        assertTrue("splash shown", Host.waitFor(5000, new Host.Condition() {
            public boolean holds() {
                return SDKMIDlet.b != null && Display.getDisplay(SDKMIDlet.b).getCurrent() instanceof SplashCanvas2;
            }
        }));
        final SplashCanvas2 splash = (SplashCanvas2) Display.getDisplay(SDKMIDlet.b).getCurrent();
        Thread.sleep(2200);
        splash.keyPressed(splash.leftKey); // the sound question: off
        assertTrue("the game canvas follows the splash", Host.waitFor(10000, new Host.Condition() {
            public boolean holds() {
                return Display.getDisplay(SDKMIDlet.b).getCurrent() instanceof GameCanvas;
            }
        }));
    }
}
