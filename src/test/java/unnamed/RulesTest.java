/*
 * Loads level 0 once and checks its rules by calling game objects directly instead of pressing
 * keys. Method names start with letters because the methods run in name order on the same level: d
 * kills enemy 0, and e kills enemy 1, which completes the objective and ends the level. Tests that
 * change a unit's aim, accuracy, position or ammunition put those values back afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules level 0 rests on: ammunition, head and body shots, cover, chasing, blasts, the kill objective and the
 * script that ends the level. The methods run in name order on one loaded level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    @BeforeClass
    public static void loadLevel0() throws Exception {
        Play.toMenu(false);
        Play.startLevel(0);
        Play.closeBoxes(6);
    }

    @Test
    public void a_aShotSpendsNothingAndReloadTakesWhatIsLeft() {
        PlayerUnit p = GameCanvas2.player;
        assertEquals("the rifle in hand", 0, p.currentWeaponType());
        int clip = p.clipAmmo[p.currentSlot];
        int reserve = p.ammo[p.currentSlot];
        p.fireWeapon();
        assertEquals("as the code's comment says, nothing is spent", clip, p.clipAmmo[p.currentSlot]);
        // A low reserve shows that reloading takes the lesser of what is left and the clip size.
        // The reserve is restored before the full reload.
        p.ammo[p.currentSlot] = 3;
        p.reloadClip();
        assertEquals("no more than is left", 3, p.clipAmmo[p.currentSlot]);
        p.ammo[p.currentSlot] = (short) reserve;
        p.reloadClip();
        assertEquals("a full clip of 5", 5, p.clipAmmo[p.currentSlot]);
    }

    @Test
    public void b_theAimOnTheHeadWeighsThirty() {
        PursuitController aim = GameCanvas2.player.controller;
        Tile enemy = Play.enemy(0);
        aim.target = enemy;
        // Positions are in 1/256 pixel, so 40 << 8 puts the aim 40 pixels above the enemy's
        // position, on the head, and 20 << 8 puts it on the body.
        aim.rangeMid = -34;                           // the top of the body
        aim.posY = enemy.posY - (40 << 8);
        assertEquals("head", 30, aim.getDamageMultiplier());
        aim.posY = enemy.posY - (20 << 8);
        assertEquals("body", 1, aim.getDamageMultiplier());
        aim.target = null;
        aim.setState(0);
    }

    @Test
    public void c_aLowWallStopsTheShotsAtACrouchingPlayer() {
        PlayerUnit p = GameCanvas2.player;
        Tile shooter = Play.enemy(1);
        int x = shooter.posX;
        int y = shooter.posY;
        byte accuracy = shooter.data[0];
        shooter.data[0] = 127;                        // never misses
        shooter.target = p;
        shooter.posX = 120 << 8;                      // north of the low wall of row 25 (y 400-416)
        shooter.posY = 380 << 8;
        p.posX = 120 << 8;
        p.posY = 430 << 8;
        p.crouching = true;
        // The shooter stands 50 pixels north of the player with the wall row between them. Only
        // crouching decides whether the shot lands; standing, it costs 5 health.
        int health = p.health;
        shooter.fireAttack();
        assertEquals("behind the wall", health, p.health);
        p.crouching = false;
        shooter.fireAttack();
        assertEquals("in the open: the class's damage", health - 5, p.health);
        p.health = health;
        shooter.data[0] = accuracy;
        shooter.posX = x;
        shooter.posY = y;
    }

    @Test
    public void ca_aChaseStepGoesAsideByItsRange() {
        Tile chaser = Play.enemy(1);
        // The template range is shifted into position units, and the step aside is side thirds of
        // it. With side 3, for example, the goal lies a full range toward smaller x. Reseeding
        // before both draws makes moveToward draw the same side as the test.
        int range = chaser.getTemplate().shorts[3] << 8;
        synchronized (GameCanvas.class) {
            int x = chaser.posX;
            int y = chaser.posY + (200 << 8);             // the target 200 px south
            for (int seed = 0; seed < 20; seed++) {
                GameMath.setSeed(seed);
                int side = GameMath.randomInRange(-3, 3);    // the step aside that moveToward draws
                GameMath.setSeed(seed);
                chaser.moveToward(x, y);
                assertTrue("aside " + side + ": " + chaser.moveX, Math.abs(chaser.moveX - (x - side * range / 3)) <= range / 10);
                assertEquals(y, chaser.moveY);
            }
        }
    }

    @Test
    public void d_aBlastKillsWithinItsRadius() {
        Tile near = Play.enemy(0);
        Tile far = Play.enemy(1);
        // Enemy 0 is 30 pixels from the blast's centre and enemy 1 about 130, so one is inside the
        // radius and one outside.
        GameCanvas2.explode(near.posX + (30 << 8), near.posY, 9, 0, 40, 100, (byte) 0);
        assertEquals("30 px away: dead", 1, near.state);
        assertTrue("130 px away: untouched", far.state != 1 && far.health == far.maxHealth);
        assertEquals("one target of the objective left: still open", 1, GameCanvas2.triggers[0].state);
    }

    @Test
    public void e_theLastTargetCompletesTheObjectiveAndItsScriptEndsTheLevel() throws Exception {
        Tile last = Play.enemy(1);
        // Each hit takes 20 of the 40 starting health, so the first hit leaves the objective open
        // and the second completes it.
        last.takeDamage(20, last.posX, last.posY + (40 << 8));
        assertEquals("half its health", 20, last.health);
        assertFalse(last.state == 1);
        assertEquals(1, GameCanvas2.triggers[0].state);
        last.takeDamage(20, last.posX, last.posY + (40 << 8));
        assertEquals("dead", 1, last.state);
        assertEquals("objective complete", 2, GameCanvas2.triggers[0].state);
        assertEquals("its box", 3, GameCanvas2.mode);
        assertEquals(81, GameCanvas2.messageTitleId);
        Host.fire();
        assertTrue("script 2 (op 24 10): level complete", Play.waitForMode(10, 3000));
    }
}
