/*
 * Follows level 0's opening script with sound on. The dialogue pans the camera to the speaker, the
 * message boxes then come in order, and a rifle shot must mark its sound as played. Each box is
 * checked before the fire press that closes it, because that press brings the next one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The dialogue with the camera pan and the message boxes that level 0's script shows; a sound
 * effect when sound is on. */
public class MessagesTest {
    @Test
    public void scriptBoxesAndSound() throws Exception {
        Play.toMenu(true);
        assertTrue("sound on", GameCanvas2.soundPlayer.enabled);
        Play.startLevel(0);

        assertEquals("the dialogue", 4, GameCanvas2.mode);
        assertEquals(260, GameCanvas2.dialogId);
        int startY = GameCanvas2.player.posY >> 8;
        assertTrue("the camera pans to the speaker", Host.waitFor(5000, new Host.Condition() {
            public boolean holds() {
                // cameraY + 160 is the vertical centre of the 320-pixel view. It must settle
                // within 8 pixels of 380, and end up more than 100 pixels from the player's
                // starting row.
                return Camera.state == 0 && Math.abs(Camera.cameraY + 160 - (290 + 90)) < 8;
            }
        }));
        assertTrue("away from the player", Math.abs(Camera.cameraY + 160 - startY) > 100);
        Host.frames(10);
        Host.fire();
        assertTrue("the camera comes back, then the message box", Play.waitForMode(3, 5000));
        assertEquals("message box head", 261, GameCanvas2.messageTitleId);
        assertEquals("message box text", 262, GameCanvas2.messageTextId);
        Host.frames(10);
        Host.fire();
        assertTrue("the new objective's box", Host.waitFor(3000, new Host.Condition() {
            public boolean holds() {
                return GameCanvas2.mode == 3 && GameCanvas2.messageTextId == 256;
            }
        }));
        assertEquals("head: new objective", 80, GameCanvas2.messageTitleId);
        Play.closeBoxes(3);

        // The played flags are indexed from sound 6, so sound 11 is at index 5. The flag is
        // cleared first so that only this shot can set it.
        GameCanvas2.soundsPlayed[11 - 6] = false;
        Host.fire();                                  // a rifle shot plays sound 11
        assertTrue("the shot's sound", Host.waitFor(2000, new Host.Condition() {
            public boolean holds() {
                return GameCanvas2.soundsPlayed[11 - 6];
            }
        }));
    }
}
