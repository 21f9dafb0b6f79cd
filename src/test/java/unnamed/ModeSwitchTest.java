package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Job 6: level 2 switches from the scope to on foot (script op 16) once its first enemy is shot. */
public class ModeSwitchTest {
    @Test
    public void scopeThenOnFoot() throws Exception {
        Play.toMenu(false);
        Play.startLevel(2);
        assertEquals(3, GameCanvas2.mapType);
        Play.closeBoxes(4);

        PathWalker unit = GameCanvas2.activeVehicle;
        assertTrue("the escorted unit", unit != null && unit.health > 0);
        int health = unit.health;
        Host.press(Canvas.KEY_NUM9);
        assertTrue("zoomed in", Host.waitFor(3000, new Host.Condition() {
            public boolean holds() {
                return GameCanvas2.advancing;
            }
        }));

        for (int tag = 0; tag < 1; tag++) {
            Tile enemy = Play.enemy(tag);
            for (int i = 0; i < 300 && enemy.state != 1 && GameCanvas2.mode == 0; i++) {
                // the scope's centre onto the middle of the enemy's head
                int dx = (enemy.posX >> 8) - (Camera.cameraX + 120);
                int dy = (enemy.posY >> 8) - 38 - (Camera.cameraY + 160);
                if (false) System.out.println("AIM " + tag + " i=" + i + " e=" + (enemy.posX >> 8) + "," + (enemy.posY >> 8) + " st=" + enemy.state + " cam=" + Camera.cameraX + "," + Camera.cameraY + " dx=" + dx + " dy=" + dy + " cd=" + GameCanvas2.actionCooldown + " mov=" + GameCanvas2.movementStep);
                if (Math.abs(dx) > 2) {
                    Play.hold(dx > 0 ? Play.RIGHT : Play.LEFT, steps(dx));
                } else if (Math.abs(dy) > 3) {
                    Play.hold(dy > 0 ? Play.DOWN : Play.UP, steps(dy));
                } else if (GameCanvas2.actionCooldown <= 0) {
                    Host.fire();
                    Host.frames(2);
                } else {
                    Host.frames(1);
                }
            }
            assertEquals("enemy " + tag + " shot", 1, enemy.state);
        }
        assertTrue("reloaded on foot", Host.waitFor(20000, new Host.Condition() {
            public boolean holds() {
                return GameCanvas2.mapType == 1 && GameCanvas2.cursorX == 1;
            }
        }));
        Play.closeBoxes(6);
        assertEquals("the shot soldier stays down", 1, Play.enemy(0).state);
        assertEquals("the unit keeps its health", health, GameCanvas2.npcs[0].health);
        int x = GameCanvas2.player.posX;
        Play.hold(Play.RIGHT, 10);
        assertTrue("the player walks", GameCanvas2.player.posX > x);
    }

    /** Frames to hold an arrow: held n frames the view moves about 1 + 2 + ... + n pixels. */
    private static int steps(int d) {
        int n = 1;
        while ((n + 1) * (n + 2) / 2 <= Math.abs(d) && n < 10) {
            n++;
        }
        return n;
    }
}
