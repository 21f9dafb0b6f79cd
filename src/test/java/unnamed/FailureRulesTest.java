package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of levels 1 and 2 that end a mission: the air strike's objective is decided at the end of the
 * camera path (every target marked or not), the convoy's death; both fail scripts use op 40. */
public class FailureRulesTest {
    @Test
    public void unmarkedTargetsAndTheConvoysDeathFailTheMission() throws Exception {
        Play.toMenu(false);
        Play.startLevel(1);
        Play.closeBoxes(4);
        // The level's own array is kept and put back after the check, so the swap never marks the
        // real targets.
        byte[] marks = GameCanvas2.targetStates;
        assertFalse("targets left", GameCanvas2.allTargetsMarked());
        byte[] all = {3, 3, 3};
        GameCanvas2.targetStates = all;
        GameCanvas2.targetsHit = 3;
        assertTrue("every target marked", GameCanvas2.allTargetsMarked());
        GameCanvas2.targetStates = marks;
        GameCanvas2.targetsHit = 0;

        // cameraPath holds 4 ints per waypoint, x and y first: 12 ints give waypoints 0 to 2, so
        // last is 2.
        int last = GameCanvas2.cameraPath.length / 4 - 1;
        GameCanvas2.cameraWaypoint = last;                   // the camera at its last waypoint
        Camera.setPosition(GameCanvas2.cameraPath[4 * last], GameCanvas2.cameraPath[4 * last + 1]);
        assertTrue("the path's end fails the objective", Play.waitForMode(3, 3000));
        assertEquals(3, GameCanvas2.triggers[0].state);
        assertEquals("objective failed", 82, GameCanvas2.messageTitleId);
        Host.fire();
        assertTrue("fail script (op 40): mission failed", Play.waitForMode(2, 3000));
        Host.fire();
        assertTrue("back to the menu", Host.waitForScreen(2));

        Play.startLevel(2);
        Play.closeBoxes(4);
        // The blast must kill the escorted unit; mode 2 then shows that its death script ran.
        GameCanvas2.escortedUnit.takeBlastDamage(1000);
        assertTrue("the convoy's death script (op 40): mission failed", Play.waitForMode(2, 3000));
    }
}
