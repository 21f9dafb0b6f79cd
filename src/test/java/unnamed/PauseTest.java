/*
 * Enters play from a new game and works the pause menu. The options, achievements and help screens
 * each return to it, and resume brings back the mode the game had. Restart reloads level 0, and
 * quit returns to the main menu. SaveTest reuses play and pause.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    /** New game, through the briefing, into play. */
    static void play() throws InterruptedException {
        Play.toMenu(false);
        Host.select(MenuScreen.mainMenuItems, 6);
        Play.briefingToPlay();
    }

    static void pause() throws InterruptedException {
        Host.press(Host.RIGHT_SOFT);
        Host.check("pause menu", Host.waitForMenu(2));
    }

    @Test
    public void pauseMenuResumesRestartsAndQuits() throws Exception {
        play();
        byte mode = GameCanvas2.mode;
        pause();
        // Each pair is a pause menu entry and the menu it should open; for example, 14 opens menu
        // 3. Right soft then returns to the pause menu, 2.
        int[][] screens = {{14, 3}, {18, 4}, {204, 7}};
        for (int i = 0; i < screens.length; i++) {
            Host.select(MenuScreen.pauseMenuItems, screens[i][0]);
            assertTrue("screen of " + screens[i][0], Host.waitForMenu(screens[i][1]));
            Host.press(Host.RIGHT_SOFT);
            assertTrue(Host.waitForMenu(2));
        }
        Host.select(MenuScreen.pauseMenuItems, 12);
        assertTrue(Host.waitForScreen(1));
        // The wait lets modes 6 and 7 pass before the mode is compared with the one saved before
        // pausing.
        Host.check("back to the same moment", Host.waitFor(3000, new Host.Condition() {
            public boolean holds() {
                return GameCanvas2.mode != 6 && GameCanvas2.mode != 7;
            }
        }));
        assertEquals(mode, GameCanvas2.mode);

        pause();
        Host.select(MenuScreen.pauseMenuItems, 317);
        assertTrue("restart asks", Host.waitForScreen(8));
        Host.press(Host.LEFT_SOFT);
        Play.briefingToPlay();
        assertEquals(0, GameCanvas2.currentLevel);

        pause();
        Host.select(MenuScreen.pauseMenuItems, 5);
        assertTrue("quit asks", Host.waitForMenu(8));
        Host.fire();
        assertTrue("the main menu", Host.waitForMenu(1));
    }
}
