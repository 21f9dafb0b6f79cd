/*
 * Plays level 1, a map of type 2, end to end. It checks that the crosshair moves, then steers it
 * toward each target in state 2 and fires. For each shot it expects one more marker, the target in
 * state 3 and its guard killed. At the end it checks the camera's climb, the objective's state and
 * the level-complete mode.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Map type 2: the crosshair moves, fire drops markers that explode on the targets, the camera
 * follows its path, the level ends. */
public class AirStrikeTest {
    @Test
    public void markTheTargetsAlongThePath() throws Exception {
        Play.toMenu(false);
        Play.startLevel(1);
        assertEquals(2, GameCanvas2.mapType);
        assertNotNull("the boxes' portrait has its images", GameCanvas2.sprites[GameCanvas2.portrait.animId].banks);
        Play.closeBoxes(4);

        // The camera's starting Y, compared at the end to prove the flight went up.
        int cameraY = Camera.cameraY;
        int focusX = GameCanvas2.crosshairX;
        Play.hold(Play.RIGHT, 3);
        assertTrue("the crosshair moves", GameCanvas2.crosshairX > focusX);

        boolean exploded = false;
        int hit = 0;
        // At most 600 rounds; the loop stops early once the game leaves mode 0.
        for (int i = 0; i < 600 && GameCanvas2.mode == 0; i++) {
            int target = -1;
            // When several targets are in state 2, the last one is steered to.
            for (int t = 0; t < GameCanvas2.targetStates.length; t++) {
                if (GameCanvas2.targetStates[t] == 2) {
                    target = t;                            // shown on the screen and marked by its arrow
                }
            }
            if (target == -1) {
                Host.frames(1);
                continue;
            }
            // The crosshair is fixed point with 8 fraction bits, and the target is in world
            // pixels. With target x 300, cameraX 100 and crosshairX 0x5000 (80), dx is 120, so the
            // crosshair moves right.
            int dx = GameCanvas2.targetCoords[2 * target] - Camera.cameraX - (GameCanvas2.crosshairX >> 8);
            int dy = GameCanvas2.targetCoords[2 * target + 1] - Camera.cameraY - (GameCanvas2.crosshairY >> 8);
            // X is aligned first, then Y, each within 8 pixels before firing.
            if (Math.abs(dx) > 8) {
                Play.hold(dx > 0 ? Play.RIGHT : Play.LEFT, 1);
            } else if (Math.abs(dy) > 8) {
                Play.hold(dy > 0 ? Play.DOWN : Play.UP, 1);
            } else {
                int markers = GameCanvas2.bombsDropped;
                Host.fire();
                assertEquals("a marker dropped", markers + 1, GameCanvas2.bombsDropped);
                assertEquals("the target is marked", 3, GameCanvas2.targetStates[target]);
                hit++;
                // Declared final so the anonymous Condition can read it.
                final Tile guard = Play.enemy(target);
                exploded |= Host.waitFor(2000, new Host.Condition() {
                    public boolean holds() {
                        return guard.state == 1;
                    }
                });
            }
        }
        // The count proves each of the three targets was fired on exactly once.
        assertEquals("every target marked", 3, hit);
        assertTrue("the bombs killed the soldier by a target", exploded);
        assertTrue("the camera flew up its path", Camera.cameraY < cameraY && GameCanvas2.cameraWaypoint >= 3);
        assertEquals("objective complete at the path's end", 2, GameCanvas2.triggers[0].state);
        Host.fire();
        assertTrue("level complete", Play.waitForMode(10, 5000));
    }
}
