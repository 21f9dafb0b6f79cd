package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Map type 3: the scope pans and zooms, fire hits enemies (head or body), the escorted unit is
 * shown with its health and walks its points; then the level goes on on foot. */
public class ScopeTest {
    @Test
    public void coverTheConvoy() throws Exception {
        Play.toMenu(false);
        Play.startLevel(2);
        assertEquals(3, GameCanvas2.mapType);
        Play.closeBoxes(4);

        PathWalker unit = GameCanvas2.escortedUnit;
        assertTrue("the escorted unit", unit != null && unit.health > 0);
        // This is a 240 x 320 screen image. Pixel (160,16) lies on the escorted unit's health bar.
        Image screen = Image.createImage(240, 320);
        GameCanvas.getInstance().paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 160, 16, 1, 1);
        assertEquals("its health bar, top right", 1175057, pixel[0] & 0xFFFFFF);

        // The lock keeps the game thread from updating between the set-up and update(). A unit
        // halted in state 0 must go back to walking (state 5) without moving on to the next point.
        synchronized (GameCanvas.class) {             // halted on its way to a point, it walks on to the same point
            int point = unit.pointIndex;
            unit.startPath(unit.pathPoints[2 * point], unit.pathPoints[2 * point + 1]);
            unit.state = 0;
            unit.update();
            assertEquals("walks on", 5, unit.state);
            assertEquals("to the same point", point, unit.pointIndex);
        }
        synchronized (GameCanvas.class) {             // a level with no escorted unit (flag 4)
            // Flag 4 marks a level with no escorted unit. A threat is planted and 6 frames run,
            // after which it must be cleared.
            GameCanvas2.levelTable[2][6] |= 4;
            GameCanvas2.escortedUnit = null;
            GameCanvas2.nearestThreat = Play.enemy(0);
        }
        Host.frames(6);
        Tile threat = GameCanvas2.nearestThreat;
        // The flag and the unit are restored before the assertion, so a failure does not leave
        // them changed.
        synchronized (GameCanvas.class) {
            GameCanvas2.levelTable[2][6] &= ~4;
            GameCanvas2.escortedUnit = unit;
        }
        assertNull("no escorted unit, no threat to it", threat);

        int cameraX = Camera.cameraX;
        Play.hold(Play.RIGHT, 5);
        assertTrue("the view pans", Camera.cameraX > cameraX);
        Host.press(Canvas.KEY_NUM0);
        // The view's centre is cameraX + 120, half of the 240 px width.
        assertTrue("0 finds the unit", Math.abs(Camera.cameraX + 120 - (unit.posX >> 8)) < 30);

        Host.press(Canvas.KEY_NUM9);
        assertTrue("zoomed in", Host.waitFor(3000, new Host.Condition() {
            public boolean holds() {
                return GameCanvas2.scopeRaised;
            }
        }));

        Tile enemy = Play.enemy(0);
        for (int i = 0; i < 300 && enemy.state != 1 && GameCanvas2.mode == 0; i++) {
            // the scope's centre onto the middle of the enemy's head
            int dx = (enemy.posX >> 8) - (Camera.cameraX + 120);
            // The aim is 38 px above the enemy's position, the middle of its head. The vertical
            // centre of the view is cameraY + 160.
            int dy = (enemy.posY >> 8) - 38 - (Camera.cameraY + 160);
            // x is lined up first (within 2 px), then y (within 3 px). Fire is only pressed once
            // the cooldown has run out.
            if (Math.abs(dx) > 2) {
                Play.hold(dx > 0 ? Play.RIGHT : Play.LEFT, steps(dx));
            } else if (Math.abs(dy) > 3) {
                Play.hold(dy > 0 ? Play.DOWN : Play.UP, steps(dy));
            } else if (GameCanvas2.fireCooldown <= 0) {
                Host.fire();
                Host.frames(2);
            } else {
                Host.frames(1);
            }
        }
        assertEquals("the enemy shot", 1, enemy.state);
        assertEquals("in the head", 1, GameCanvas2.scopeHeadshots);

        // its death script switches the level to on foot (op 16): saved, reloaded, restored
        int health = unit.health;
        assertTrue("reloaded on foot", Host.waitFor(20000, new Host.Condition() {
            public boolean holds() {
                return GameCanvas2.mapType == 1 && GameCanvas2.currentScreen == 1;
            }
        }));
        Play.closeBoxes(6);
        assertEquals("the shot enemy stays down", 1, Play.enemy(0).state);
        // After the reload on foot, the escorted unit is allies[0].
        assertEquals("the unit keeps its health", health, GameCanvas2.allies[0].health);
        int x = GameCanvas2.player.posX;
        Play.hold(Play.RIGHT, 10);
        assertTrue("the player walks", GameCanvas2.player.posX > x);
    }

    /** Frames to hold an arrow: held n frames the view moves about 1 + 2 + ... + n pixels. */
    private static int steps(int d) {
        // Picks the largest n up to 10 with n(n+1)/2 <= |d|, and at least 1. For example, d = 12
        // gives 4, since 10 <= 12 and 15 > 12.
        int n = 1;
        while ((n + 1) * (n + 2) / 2 <= Math.abs(d) && n < 10) {
            n++;
        }
        return n;
    }
}
