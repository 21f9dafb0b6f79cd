/*
 * Kills the player outright with damage equal to the player's health, dealt from 40 pixels north.
 * It then checks that mission failed appears and that one press returns to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MissionFailedTest {
    @Test
    public void thePlayerDiesThenTheMenu() throws Exception {
        Play.toMenu(false);
        Play.startLevel(0);
        Play.closeBoxes(6);
        PlayerUnit p = GameCanvas2.player;
        p.takeDamage(p.health, p.posX, p.posY - (40 << 8));
        assertTrue("mission failed", Play.waitForMode(2, 10000));
        Host.fire();
        assertTrue("the main menu", Host.waitForMenu(1));
    }
}
