/*
 * Plays level 0 until the first kill saves the game, quits to the main menu, then continues. It
 * checks the restored state: who is dead, the objective, the weapon slot, and the player within 2
 * pixels of the saved spot. It ends at the question that a new game asks once progress exists.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {
    /** Level 0 until its first soldier is down: its script saves the game and shows message 271. */
    static void firstKill() throws InterruptedException {
        Play.toMenu(false);
        Play.startLevel(0);
        Play.closeBoxes(6);
        Play.fight(new Host.Condition() {
            public boolean holds() {
                return GameCanvas2.mode == 3 && GameCanvas2.messageTextId == 271;
            }
        }, false);
        // fight also stops on mission failed or after its step limit, so this check confirms the
        // save message was actually reached.
        Host.check("saved, with the send message", GameCanvas2.messageTextId == 271);
    }

    @Test
    public void continueResumesTheSavedLevel() throws Exception {
        firstKill();
        assertFalse("record 1 holds the level", Dispatcher.isEmpty(1));
        assertEquals(-1, GameCanvas2.continueLevel);
        // The position and slot are read before the box is closed and the game quit, to be
        // compared after continuing.
        int x = GameCanvas2.player.posX >> 8;
        int y = GameCanvas2.player.posY >> 8;
        int weapon = GameCanvas2.player.currentSlot;
        Host.fire();
        PauseTest.pause();
        Host.select(MenuScreen.pauseMenuItems, 5);
        assertTrue(Host.waitForMenu(8));
        Host.fire();
        assertTrue(Host.waitForMenu(1));
        assertTrue("progress shows Continue", MenuScreen.hasProgress);

        Host.select(MenuScreen.mainMenuItems, 12);
        Play.briefingToPlay();
        assertEquals("the killed soldier stays dead", 1, Play.enemy(0).state);
        assertTrue(Play.enemy(1).state != 1);
        assertEquals("the objective stays active", 1, GameCanvas2.triggers[0].state);
        assertEquals(weapon, GameCanvas2.player.currentSlot);
        assertTrue(Math.abs((GameCanvas2.player.posX >> 8) - x) <= 2);
        assertTrue(Math.abs((GameCanvas2.player.posY >> 8) - y) <= 2);

        PauseTest.pause();
        Host.select(MenuScreen.pauseMenuItems, 5);
        assertTrue(Host.waitForMenu(8));
        Host.fire();
        assertTrue(Host.waitForMenu(1));
        Host.select(MenuScreen.mainMenuItems, 6);
        assertTrue("new game with progress asks first", Host.waitForScreen(8));
    }
}
