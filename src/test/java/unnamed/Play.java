package unnamed;

import javax.microedition.lcdui.Canvas;

/** Steps shared by the level tests: from the start to the main menu, into a level, through its boxes. */
final class Play {
    /**
     * The number keys serve as the arrows.
     */
    static final int UP = Canvas.KEY_NUM2;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int LEFT = Canvas.KEY_NUM4;
    static final int RIGHT = Canvas.KEY_NUM6;

    /** Starts the game and answers the language and sound questions; returns in the main menu. */
    static void toMenu(boolean sound) throws InterruptedException {
        Host.startGame();
        Host.check("language choice", Host.waitForScreen(9));
        // The left soft key takes the highlighted first language without moving.
        Host.press(Host.LEFT_SOFT);
        Host.check("sound question", Host.waitForScreen(5));
        Host.press(sound ? Host.LEFT_SOFT : Host.RIGHT_SOFT);
        Host.check("main menu", Host.waitForMenu(1));
        Host.frames(10);
    }

    /** Opens level l as Level select does, waits for its briefing and starts it. */
    static void startLevel(int l) throws InterruptedException {
        // openLevel is only called once the menu's transition has ended.
        Host.check("menu ready", Host.waitFor(5000, new Host.Condition() {
            public boolean holds() {
                return !GameCanvas2.menu.transitioning;
            }
        }));
        GameCanvas2.menu.openLevel(l);
        briefingToPlay();
    }

    /** Waits for the briefing of the level being loaded, pages through it and starts the level. */
    static void briefingToPlay() throws InterruptedException {
        Host.check("level loading", Host.waitForScreen(4));
        Host.check("briefing", Host.waitFor(15000, new Host.Condition() {
            public boolean holds() {
                // A levelLoadStep of 11 or more means loading is done and the briefing is shown.
                return GameCanvas2.levelLoadStep >= 11;
            }
        }));
        // At most five presses page through the briefing. The loop stops as soon as screen 4 is
        // left.
        for (int i = 0; i < 5 && GameCanvas2.currentScreen == 4; i++) {
            Host.fire();
            Host.frames(3);
        }
        Host.check("level started", Host.waitForScreen(1));
        Host.frames(5);
    }

    /** Closes the message boxes and dialogues until the game plays (at most n presses). */
    static void closeBoxes(int n) throws InterruptedException {
        // The frames on either side of each press give a box time to open and to close. If the
        // game is still not in mode 0 after n presses, the check fails.
        for (int i = 0; i < n && GameCanvas2.mode != 0; i++) {
            Host.frames(10);
            Host.fire();
            Host.frames(10);
        }
        Host.check("playing", GameCanvas2.mode == 0);
    }

    /** Holds a key down for some frames. */
    static void hold(int keyCode, int frames) throws InterruptedException {
        // Press and release go straight to the canvas, so the key stays down for exactly that many
        // frames. One more frame lets the release be handled.
        GameCanvas.getInstance().keyPressed(keyCode);
        Host.frames(frames);
        GameCanvas.getInstance().keyReleased(keyCode);
        Host.frames(1);
    }

    static boolean waitForMode(final int mode, long ms) throws InterruptedException {
        return Host.waitFor(ms, new Host.Condition() {
            public boolean holds() {
                return GameCanvas2.mode == mode;
            }
        });
    }

    /**
     * Plays map type 1 until the objective is done: fires when the target is in the open (only at its head
     * if heads), walks up when nobody is in sight, closes the boxes that come.
     */
    static void fight(final Trigger objective, boolean heads) throws InterruptedException {
        fight(new Host.Condition() {
            public boolean holds() {
                return objective.state == 2;
            }
        }, heads);
    }

    /** As above, until done holds. */
    static void fight(Host.Condition done, boolean heads) throws InterruptedException {
        PlayerUnit p = GameCanvas2.player;
        int idle = 0;
        // The loop stops when done holds, on mission failed (mode 2), or after 1500 steps.
        for (int i = 0; i < 1500 && !done.holds() && GameCanvas2.mode != 2; i++) {
            Tile t = p.controller.target;
            // Any box or dialogue is closed with fire before anything else.
            if (GameCanvas2.mode != 0) {
                Host.fire();
            } else if (t != null && p.controller.state == 2 && t.state != 1 && p.state == 0
                    && Tile.isHittable(p.posX >> 8, p.posY >> 8, t.posX >> 8, t.posY >> 8, t, p)) {
                // This branch runs when the player can shoot: the target is alive (state 1 is
                // dead), the player is idle, and a line of fire exists.
                idle = 0;
                // With heads set, the player waits frame by frame until the aim is on the head.
                if (!heads || p.controller.isAimOnHead()) {
                    Host.fire();
                } else {
                    Host.frames(1);
                }
            } else if (p.controller.state == 0 && ++idle > 30) {
                hold(UP, 4);
            } else {
                Host.frames(1);
            }
        }
    }

    /** The enemy with tag n. */
    static Tile enemy(int tag) {
        for (int i = 0; i < GameCanvas2.enemyCount; i++) {
            if (GameCanvas2.enemies[i].tag == tag) {
                return GameCanvas2.enemies[i];
            }
        }
        // Returns null when no enemy has the tag.
        return null;
    }

    /**
     * Also returns true when there are no enemies.
     */
    static boolean allEnemiesDead() {
        for (int i = 0; i < GameCanvas2.enemyCount; i++) {
            if (GameCanvas2.enemies[i].state != 1) {
                return false;
            }
        }
        return true;
    }
}
