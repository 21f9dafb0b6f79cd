/*
 * Plays level 0 on foot from a new game, in one continuous run. It loads through the briefing
 * pages and checks movement in all eight directions. It then draws the view at the map's corner,
 * walks into a guard's sight until he shoots and follows, reaches the low wall, cycles weapons and
 * reloads. Finally it fights until the objective completes. Each step relies on where the previous
 * one left the player.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** New game, the briefing pages, then level 0 (map type 1) played with keys to its objective. */
public class LevelOnFootTest {
    /**
     * KEYS, DX and DY are parallel arrays, going clockwise from north. Index d gives the key for
     * facing d and the expected sign of the x and y change. For example, d = 1 is key 3: x grows
     * and y shrinks.
     */
    private static final int[] KEYS = {Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM6, Canvas.KEY_NUM9,
            Canvas.KEY_NUM8, Canvas.KEY_NUM7, Canvas.KEY_NUM4, Canvas.KEY_NUM1};
    private static final int[] DX = {0, 1, 1, 1, 0, -1, -1, -1};
    private static final int[] DY = {-1, -1, 0, 1, 1, 1, 0, -1};

    @Test
    public void newGameToObjective() throws Exception {
        Play.toMenu(false);
        Host.fire();                                   // New game, the first entry of the main menu
        Host.check("loading", Host.waitForScreen(4));
        // The result of this wait is ignored, so a load that never reaches step 11 shows up as a
        // failure of the checks that follow.
        Host.waitFor(15000, new Host.Condition() {
            public boolean holds() {
                return GameCanvas2.levelLoadStep >= 11;
            }
        });
        assertEquals("level 0, map type 1", 1, GameCanvas2.mapType);
        Host.fire();
        assertEquals("the second briefing page", 1, GameCanvas2.briefingPage);
        Host.fire();
        assertTrue("the level starts", Host.waitForScreen(1));
        Play.closeBoxes(6);
        PlayerUnit p = GameCanvas2.player;

        for (int d = 0; d < 8; d++) {                 // the eight directions
            int x = p.posX;
            int y = p.posY;
            Play.hold(KEYS[d], 4);
            assertEquals("facing " + d, d, p.facing);
            assertEquals("moved along x, direction " + d, DX[d], Integer.signum(p.posX - x));
            assertEquals("moved along y, direction " + d, DY[d], Integer.signum(p.posY - y));
        }

        synchronized (GameCanvas.class) {             // the game's thread waits at its next frame
            Host.frames(3);
            // The camera is put back where it was, so the walk that follows starts from the same
            // view.
            int x = Camera.getX();
            int y = Camera.getY();
            Camera.centerOn(0, 0);                    // the view at the map's top-left corner
            TileMap.updateView();                     // threw with no map object in the level
            Camera.centerOn(x, y);
        }

        final Tile guard = Play.enemy(0);
        int guardX = guard.posX;
        int guardY = guard.posY;
        // The loop also stops if the player crouches, so the walk cannot pass the cover unnoticed.
        // Sixty holds of 3 frames bound it.
        for (int i = 0; i < 60 && guard.alertLevel < 2 && !p.crouching; i++) {
            Play.hold(Play.UP, 3);                    // up the road, in the open
        }
        assertTrue("the guard sees the player", guard.alertLevel >= 2);
        final PlayerUnit player = p;
        assertTrue("the guard shoots back", Host.waitFor(30000, new Host.Condition() {
            public boolean holds() {
                return player.health < player.maxHealth;
            }
        }));
        assertTrue("the guard chased the player", guard.posX != guardX || guard.posY != guardY);

        for (int i = 0; i < 40 && !p.crouching; i++) {
            Play.hold(Play.UP, 3);                    // to the low wall
        }
        assertTrue("behind the low wall the player crouches", p.crouching);

        Host.press(Host.LEFT_SOFT);
        assertEquals("switched to the machine gun", 1, p.currentWeaponType());
        Host.press(Host.LEFT_SOFT);
        assertEquals("back to the rifle", 0, p.currentWeaponType());

        // The expected clip is the smaller of the reserve and a full clip, so a reserve of 3 would
        // give a clip of 3.
        int reserve = p.ammo[p.currentSlot];
        Host.fire();
        Host.frames(10);
        Host.press(Canvas.KEY_NUM0);
        Host.waitFor(3000, new Host.Condition() {
            public boolean holds() {
                return player.state == 0;
            }
        });
        assertEquals("reloaded", Math.min(reserve, p.clipSize()), p.clipAmmo[p.currentSlot]);

        Trigger objective = GameCanvas2.triggers[0];
        Play.fight(objective, false);
        assertTrue("both guards are dead", Play.allEnemiesDead());
        assertEquals("the objective is complete", 2, objective.state);
    }
}
