/*
 * Suspends a running game through the host's MIDlet access, expects pause menu 2, resumes, then
 * picks item 12 and expects screen 1.
 */
package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ea.sdk.SDKMIDlet;
import javax.microedition.lcdui.Display;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class SuspendTest {
    @Test
    public void suspendPausesAndResumeShowsTheGame() throws Exception {
        PauseTest.play();
        MIDletBridge.getMIDletAccess(SDKMIDlet.b).pauseApp();
        assertTrue("the pause menu", Host.waitForMenu(2));
        // The MIDlet already has its canvas, so startApp resumes it through showNotify, and the
        // display must show that same instance.
        MIDletBridge.getMIDletAccess(SDKMIDlet.b).startApp();
        assertSame(GameCanvas.getInstance(), Display.getDisplay(SDKMIDlet.b).getCurrent());
        Host.select(MenuScreen.pauseMenuItems, 12);
        assertTrue("play again", Host.waitForScreen(1));
    }
}
