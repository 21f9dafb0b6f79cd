/*
 * From the menu, right soft opens exit question screen 7, and right soft again answers no. A
 * second question is answered yes with left soft. The test then waits until MicroEmulator holds no
 * context for the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import com.ea.sdk.SDKMIDlet;
import org.microemu.MIDletBridge;
import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksThenQuits() throws Exception {
        Play.toMenu(false);
        Host.press(Host.RIGHT_SOFT);
        assertTrue("exit question", Host.waitForScreen(7));
        Host.press(Host.RIGHT_SOFT);
        assertTrue("no: back to the menu", Host.waitForMenu(1));
        Host.press(Host.RIGHT_SOFT);
        assertTrue(Host.waitForScreen(7));
        Host.press(Host.LEFT_SOFT);
        // Allows up to 5 s for the MIDlet to be destroyed.
        assertTrue("the MIDlet quits", Host.waitFor(5000, new Host.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(SDKMIDlet.b) == null;
            }
        }));
    }
}
