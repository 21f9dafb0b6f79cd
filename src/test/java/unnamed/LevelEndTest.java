/*
 * Plays level 0 through its objective to the start of level 1, sending the score to a local HTTP
 * server along the way. It checks each mode the game passes through after the win: the objective's
 * box, the send and thanks messages, level complete, results, the achievement pages, then the
 * loading and briefing of the next level. Every wait has a time limit, so a missing step fails the
 * test instead of hanging it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import org.junit.Test;
import server.SendServer;

/** Level complete, the results (objectives list), the achievement pages, then the next level loads. */
public class LevelEndTest {
    @Test
    public void levelCompleteToNextLevel() throws Exception {
        // Port 0 lets the system pick a free port. The send URL below is built from the port that
        // was actually bound, and it is set once the game has started and before any score is
        // sent.
        HttpServer server = SendServer.start(0, 200);
        Play.toMenu(false);
        ResourceLoader.reader.sendUrl = "http://localhost:" + server.getAddress().getPort() + "/send";
        Play.startLevel(0);
        Play.closeBoxes(6);
        Play.fight(GameCanvas2.triggers[0], true);      // head shots only: the first one wins an achievement
        assertEquals("objective complete", 2, GameCanvas2.triggers[0].state);
        assertTrue("an achievement was won", GameCanvas2.achievementUnlocked[0]);

        assertTrue("the objective's box", Play.waitForMode(3, 3000));
        assertEquals("the box asks to send the score (message 271 came before)", 329, GameCanvas2.messageTextId);
        Host.press(Host.LEFT_SOFT);
        // The send goes over HTTP to the local server, so this wait allows ten seconds instead of
        // the three used for screen changes.
        assertTrue("sent", Host.waitFor(10000, new Host.Condition() {
            public boolean holds() {
                return GameCanvas2.messageTextId == 331;
            }
        }));
        Host.fire();
        assertTrue("thanks", Host.waitFor(3000, new Host.Condition() {
            public boolean holds() {
                return GameCanvas2.messageTextId == 272;
            }
        }));
        Host.fire();
        assertTrue("level complete", Play.waitForMode(10, 3000));
        Host.fire();
        assertTrue("results", Play.waitForMode(9, 3000));
        // Level 0 has one objective, triggers[0], so the results must list exactly one.
        assertEquals("the results list the objective", 1, GameCanvas2.menu.objectiveCount);
        assertTrue("an achievement page to show", GameCanvas2.achievementsToList >= 1);
        Host.fire();
        assertTrue("achievement pages", Play.waitForMode(11, 3000));
        Host.fire();
        assertTrue("the next level loads", Host.waitForScreen(4));
        assertEquals(1, GameCanvas2.currentLevel);
        assertEquals("map type 2", 2, GameCanvas2.mapType);
        Play.briefingToPlay();
        assertEquals("level 1 plays", 1, GameCanvas2.currentScreen);
    }
}
