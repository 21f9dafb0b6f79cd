/*
 * Actor runs the plain map objects, picking each one's behaviour from its type. decode reads the
 * object's tag, its position and per-type fields from the object stream into the inherited data,
 * shorts and ints arrays. After that, update advances the object once per tick and draw renders it
 * at its pixel position minus the camera. setState switches the collectible's sequence and runs
 * the charge spot's fuse and blast. Positions are 24.8 fixed point, and update sets finished on
 * bonuses, missiles and effects once they are used up.
 */
package unnamed;

// Map objects built from the object stream and at run time:
// 11 collectible, 13 barracks, 15 explosive item, 25 dropped bonus, 26 hiding place,
// 27 charge spot, 103 thrown missile, 104 one-shot effect; also the base of Soldier (14).
public class Actor extends ObjectScript {

    public AnimationPlayer anim = new AnimationPlayer();

    // sprites[7] frames of the bonus kinds 0-3 (weapon types); any other kind (6 = health) uses 16
    private static final int[] bonusFrames = new int[]{13, 4, 6, 5};

    public Actor(int type) {
        super(type);
    }

    public static final boolean isActor(ObjectScript object) {
        // Only collectibles (11) and explosive items (15) count here; the other types built by
        // this class return false.
        if (object.type == 11 || object.type == 15) {
            return true;
        }
        return false;
    }

    public void decode(DataReader in) {
        try {
            tag = in.read() & 0xff;
            // The stream stores whole pixels, and the shift turns them into 24.8 fixed point, so
            // 100 becomes 25600.
            posX = in.readShort() << 8;
            posY = in.readShort() << 8;
            switch (type) {
                case 11:
                    // hdr5 touch shape, sprite, sequence while there, sequence once taken
                    readHeader(in);
                    anim.animId = in.read() & 0xff;
                    data[6] = (byte) in.read();
                    data[7] = (byte) in.read();
                    // The sequence for while the item is there plays at once; data[7] only takes
                    // over through setState(3).
                    anim.setSequence(data[6]);
                    break;
                case 13:
                    // tag of the hidden (state 17) units it holds, ticks between two releases
                    shorts[0] = in.readShort();
                    data[0] = (byte) in.read();
                    break;
                case 15:
                    // frame in sprites[2]; shorts[1] = 1 once blown up
                    shorts[0] = in.readShort();
                    break;
                case 26:
                    // sprite, frame, use radius, enemy detect radius
                    data[0] = (byte) in.read();
                    data[1] = (byte) in.read();
                    data[4] = (byte) in.read();
                    data[5] = (byte) in.read();
                    break;
                case 27:
                    // sprite, sequence before / after the blast, fuse seconds,
                    // use radius, script on blast, blast radius, blast strength
                    anim.animId = in.read() & 0xff;
                    data[1] = (byte) in.read();
                    data[0] = (byte) in.read();
                    data[2] = (byte) in.read();
                    shorts[0] = in.readShort();
                    shorts[1] = in.readShort();
                    shorts[2] = in.readShort();
                    shorts[3] = in.readShort();
                    anim.setSequence(data[1]);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setState(int newState) {
        state = newState;
        switch (type) {
            case 11:
                // State 3 marks the collectible as taken, and any other state shows the sequence
                // for while it is there.
                anim.setSequence(state == 3 ? data[7] : data[6]);
                break;
            case 27:
                if (state == 1) {
                    // This stamps the fuse start; update compares elapsed time by int subtraction,
                    // which stays right when the truncated clock wraps.
                    ints[0] = (int) System.currentTimeMillis();
                } else if (state == 2) {
                    anim.setSequence(data[0]);
                    // shorts[2] is the blast radius, so a radius of zero or less skips the
                    // explosion; a script number of -1 starts nothing.
                    if (shorts[2] > 0) {
                        GameCanvas2.explode(posX, posY, 9, 1, shorts[2], shorts[3], (byte) 0);
                    }
                    if (shorts[1] != -1) {
                        GameCanvas2.scriptVm.spawn(shorts[1], -1);
                    }
                    GameCanvas2.checkTriggerConditions(3);
                }
                break;
        }
    }

    // A charge spot the player can use now
    public boolean isActive() {
        // The fixed-point gap is shifted to pixels before it is compared with the use radius in
        // shorts[0]; with radius 40, a player 30 px away makes the spot usable.
        return state == 0 && GameMath.approxDistance(GameCanvas2.player.posX - posX, GameCanvas2.player.posY - posY) >> 8 < shorts[0];
    }

    // A missile still in flight
    public boolean isValid() {
        return !finished;
    }

    // Barracks: release the hidden units towards (x, y) in pixels
    public void activate(int x, int y) {
        shorts[1] = (short) x;
        shorts[2] = (short) y;
        // Resetting the tick counter makes the first unit wait a full interval after activation.
        data[1] = 0;
        state = 1;
    }

    public void update() {
        PlayerUnit player = GameCanvas2.player;
        switch (type) {
            case 11:
                anim.advance();
                if (state != 3 && GameCanvas2.mapType == 1 && GameMath.shapesCollide(posX >> 8, posY >> 8, data, player.posX >> 8, player.posY >> 8, player.data)) {
                    setState(3);
                }
                break;
            case 13:
                // In state 1, data[1] counts ticks up to data[0], so data[0] = 10 releases one
                // unit every tenth tick.
                if (state != 1 || ++data[1] < data[0]) {
                    break;
                }
                data[1] = 0;
                for (int i = 0; i < GameCanvas2.enemyCount; i++) {
                    Tile unit = GameCanvas2.enemies[i];
                    if (unit.tag == shorts[0] && unit.state == 17) {
                        unit.posX = posX;
                        unit.posY = posY;
                        unit.setState(0);
                        unit.orderMove(shorts[1], shorts[2]);
                        // The return releases at most one unit per interval; when no unit with the
                        // tag is left in state 17, the barracks moves to state 2 and stops.
                        return;
                    }
                }
                state = 2;
                break;
            case 25:
                // state is the bonus kind: 6 health, else the weapon type whose ammo it holds
                if (GameMath.approxDistance(player.posX - posX, player.posY - posY) >> 8 >= 20) {
                    break;
                }
                if (state == 6) {
                    // This heals half the maximum, capped at it: with max 100 and health 70,
                    // health becomes min(100, 120) = 100.
                    player.health = Math.min(player.maxHealth, player.health + (player.maxHealth >> 1));
                } else {
                    for (int i = 0; i < player.weaponCount; i++) {
                        if (player.weapons[i].data[0] == state) {
                            player.ammo[i] += player.weapons[i].data[4];
                            // The HUD flag is 64 for the current slot, else 16 >> kind, so kind 0
                            // gives 16 and kind 3 gives 2.
                            GameCanvas2.hudValues[4] |= i == player.currentSlot ? 64 : 16 >> state;
                            GameCanvas2.hudValues[5] = 28;
                            break;
                        }
                    }
                }
                // The bonus is used up even when no weapon of its kind matched.
                finished = true;
                break;
            case 27:
                anim.advance();
                // Adding 1000 instead of restamping keeps the leftover milliseconds, so a fuse of
                // 3 blasts after three whole seconds.
                if (state == 1 && (int) System.currentTimeMillis() - ints[0] >= 1000) {
                    ints[0] += 1000;
                    if (--data[2] <= 0) {
                        setState(2);
                    }
                }
                break;
            case 103:
                // the same arc as PursuitController.drawPath: lift += rise, rise -= fall
                if (data[1] == 0) {
                    anim.animId = data[0];
                    anim.setSequence(anim.sequence);
                }
                anim.advance();
                data[1]++;
                ints[4] += ints[5];
                ints[5] -= ints[6];
                // Both axes move in a straight line from the start (ints[0], ints[1]) by the
                // offset (ints[2], ints[3]) over data[2] ticks, and the arc lift ints[4] is taken
                // off y. With data[2] = 10, tick 5 is halfway.
                posX = ints[0] + ints[2] * data[1] / data[2];
                posY = ints[1] - ints[4] + ints[3] * data[1] / data[2];
                if (data[1] >= data[2]) {
                    finished = true;
                    // The blast lands at the end point raised by ints[7], and its last argument is
                    // 1 only when data[4] is 0.
                    GameCanvas2.explode(ints[0] + ints[2], ints[1] - ints[7] + ints[3], 9, data[3], 53, 100, (byte) (data[4] == 0 ? 1 : 0));
                }
                break;
            case 104:
                anim.advance();
                if (anim.isFinished()) {
                    finished = true;
                }
                break;
        }
    }

    public void draw(GfxCanvas g) {
        int x = posX >> 8;
        int y = posY >> 8;
        Sprite.setRenderer(g);
        switch (type) {
            case 11:
            case 27:
            case 104:
                anim.drawCurrent(g, x, y);
                break;
            case 103:
                if (data[1] > 0) {
                    anim.drawCurrent(g, x, y);
                }
                break;
            case 15:
                if (shorts[1] != 1) {
                    GameCanvas2.sprites[2].drawFrame(shorts[0], x - Camera.cameraX, y - Camera.cameraY, 0);
                }
                break;
            case 25:
                // Kinds 0-3 take their frame from bonusFrames, and any other kind uses frame 16.
                GameCanvas2.sprites[7].drawFrame(state >= 0 && state < 4 ? bonusFrames[state] : 16, x - Camera.cameraX, y - Camera.cameraY, 0);
                break;
            case 26:
                // A hiding place draws frame data[1] of the sprite bank picked by data[0].
                GameCanvas2.sprites[data[0]].drawFrame(data[1], x - Camera.cameraX, y - Camera.cameraY, 0);
                break;
        }
    }
}
