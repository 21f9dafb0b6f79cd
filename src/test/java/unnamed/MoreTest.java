/*
 * Chooses the main menu's more entry and accepts its question. The test passes once the MIDlet
 * bridge has no context for the MIDlet, within five seconds of the answer.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import com.ea.sdk.SDKMIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MoreTest {
    @Test
    public void moreOpensTheLinkThenQuits() throws Exception {
        Play.toMenu(false);
        Host.select(MenuScreen.mainMenuItems, 7);
        assertTrue("its question", Host.waitForScreen(10));
        Host.press(Host.LEFT_SOFT);
        assertTrue("the MIDlet quits after the platform request", Host.waitFor(5000, new Host.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(SDKMIDlet.b) == null;
            }
        }));
    }
}
