/*
 * Moves a player unit's aim point each frame in one of two targeting modes, picked from the
 * current weapon. In auto mode, tick goes through three states. State 0 searches with findTarget
 * and parks the aim ahead of the owner. State 1 halves the gap to a point above the target on each
 * tick. State 2 locks onto the target and sweeps the aim up and down its figure between rangeMin
 * and rangeMax. Directed mode stays in state 2, where tick leaves the aim alone and moveAimByKeys
 * can move it. drawPursuit renders the crosshair, lock frames, overhead icon or dotted arc from
 * these fields, and isAimOnHead turns the sweep position into a damage weight.
 */
package unnamed;

public final class PursuitController {
    /** Position of the aim point. */
    public int posX, posY;

    /** Sweep direction of the offset (0 while paused). */
    public int direction = -1;

    /** Active pursuit state of this unit. */
    public int state;

    /** Sweep speed over the head with the machine gun. */
    public int machineGunSlowSpeed;

    /** Sweep speed over the body with the machine gun. */
    public int machineGunFastSpeed;

    /** Sweep speed over the head with the other weapons. */
    public int slowSpeed;

    /** Sweep speed over the body with the other weapons. */
    public int fastSpeed;

    /** Halves the jitter when drawing. */
    public boolean damped;

    /** Live chase offset accumulator in fixed-point (1/256 px steps). */
    public int offset;

    /** Current sweep speed of the offset. */
    public int speed;

    /** Direction saved while paused. */
    public int savedDirection = -1;

    /**
     * Animation 5 supplies every crosshair frame drawn here: frames 0 and 26 at the aim, 14 and 15
     * on a target, and in directed mode the current sequence at the aim.
     */
    public AnimationPlayer crosshairAnim;

    /**
     * Animation 7 is drawn 6 px left of and 70 px above the target; updateIcon switches its
     * sequence.
     */
    public AnimationPlayer overheadIcon;

    /** Lower bound of the offset sweep. */
    public int rangeMin = 0;

    /** Offset up to which the slow speeds apply. */
    public int rangeMid = 0;

    /** Upper bound of the offset sweep. */
    public int rangeMax = 0;

    /**
     * Fixed-point offset added to the aim when the crosshair is drawn. randomizeJitter sets it
     * within -7168..7168 (28 px), and tick halves it, so 7168 reaches 0 after 13 ticks. A negative
     * value stops at -1, because >> rounds toward minus infinity.
     */
    public int jitterX;

    public int jitterY;

    /** Style index for targeting behavior. */
    public int targetMode;

    /** The player unit this controller belongs to. */
    public PlayerUnit owner;

    /** Current pursuit target tracked by this controller. */
    public Tile target;

    /** Targeting mode per weapon type. */
    public final static int[] modeTable = new int[] {0, 0, 0, 1, 0};

    /**
     * targetMode is still 0 here, so setMode(0) returns at once and setState(0) alone sets the
     * starting state.
     */
    public PursuitController(PlayerUnit owner) {
        this.crosshairAnim = new AnimationPlayer();
        this.crosshairAnim.animId = 5;
        this.overheadIcon = new AnimationPlayer();
        this.overheadIcon.animId = 7;
        this.owner = owner;
        this.posX = this.owner.posX;
        this.posY = this.owner.posY;
        this.damped = false;
        this.target = null;
        setState(0);
        setMode(0);
    }

    /** Shared pursuit update for one frame. */
    public void tick() {
        // In owner state 6 nothing advances, including the jitter decay and the animations.
        if (this.owner.state == 6) {
            return;
        }
        this.jitterX >>= 1;
        this.jitterY >>= 1;
        this.crosshairAnim.advance();
        this.overheadIcon.advance();
        switch (this.state) {
            case 0:
                // On success findTarget has already switched to state 1, so the aim is parked 60
                // facing steps ahead of the owner only when no target is found.
                if (!findTarget()) {
                    this.posX = this.owner.posX +
                                60 *
                                GameCanvas2.dirUnitX[this.owner.facing];
                    this.posY = this.owner.posY +
                                60 * GameCanvas2.dirUnitY[this.owner.facing];
                    return;
                }
                return;
            case 1:
                // The approach point is 5120 units (20 px) above the target, and the lock happens
                // at 7 px or less. Because moveTowards halves the gap, 100 px shrinks to roughly
                // 50, 25, 12 and 6, so the lock comes on about the fifth tick.
                if ((GameMath.approxDistance(this.target.posX -
                                                         this.posX,
                                                     this.target.posY -
                                                         5120 -
                                                         this.posY) >>
                         8) <=
                    7) {
                    setState(2);
                    return;
                }
                // The target is dropped back to search when it fails the isBelowLine facing check,
                // enters state 1 or 17, or goes off screen.
                if ((GameCanvas2.isBelowLine(this.owner.posX,
                                                               this.owner.posY,
                                                               this.owner.facing,
                                                               this.target.posX,
                                                               this.target.posY) &&
                     this.target.state != 1) &&
                    this.target.state != 17 &&
                    this.target.isOnScreen()) {
                    moveTowards(this.target.posX,
                                this.target.posY -
                                5120);
                } else {
                    setState(0);
                }
                return;
            case 2:
                // In directed mode, state 2 does nothing here.
                if (this.targetMode == 0) {
                    if (GameCanvas2.isBelowLine(this.owner.posX,
                                                                  this.owner.posY,
                                                                  this.owner.facing,
                                                                  this.target.posX,
                                                                  this.target.posY) &&
                        isInRange(this.target) &&
                        this.target.state != 1 &&
                        this.target.isOnScreen()) {
                        // The offset moves by direction*speed; at or past a bound it snaps to the
                        // bound in the current direction and reverses. Example with rangeMin=-60
                        // and speed 2560: from -50 px moving at -1, it reaches -60, is clamped to
                        // -60 << 8, and turns to +1.
                        this.offset += this.direction * this.speed;
                        if ((this.offset >> 8) <= this.rangeMin ||
                            (this.offset >> 8) >= this.rangeMax) {
                            this.offset =
                                    (this.direction > 0 ? this.rangeMax : this.rangeMin) <<
                                    8;
                            this.direction = -this.direction;
                        }
                        // Speed is picked after the move, so crossing rangeMid changes the step
                        // only from the next tick. At or below rangeMid the slow pair applies,
                        // above it the fast pair, and weapon type 1 chooses the machine-gun value
                        // of each pair.
                        if ((this.offset >> 8) <= this.rangeMid) {
                            this.speed =
                                    this.owner.currentWeaponType() == 1 ? this.machineGunSlowSpeed : this.slowSpeed;
                        } else {
                            this.speed =
                                    this.owner.currentWeaponType() == 1 ? this.machineGunFastSpeed : this.fastSpeed;
                        }
                        this.posX = this.target.posX;
                        this.posY = this.target.posY + this.offset;
                        return;
                    }
                    // A lost target starts a new search: success enters state 1 with the new
                    // target, and failure returns to state 0.
                    if (!findTarget()) {
                        setState(0);
                        return;
                    }
                    return;
                }
                return;
        }
    }

    /** Returns whether the aim point is no lower than the target's mid range. */
    public boolean isAimOnHead() {
        // The comparison is in fixed point and needs a target. With the target at y 25600 (100 px)
        // and rangeMid -40, the aim counts while its y is at most 15360.
        if (this.posY <= this.target.posY + (this.rangeMid << 8)) {
            return true;
        }
        return false;
    }

    /** Returns 30 while {@link #isAimOnHead()} holds, else 1. */
    public int getDamageMultiplier() {
        int weight = 1;
        if (isAimOnHead()) {
            weight = 30;
        }
        return weight;
    }

    /** Switches the overhead icon frame for the owner's attack state, only when needed. */
    public void updateIcon() {
        // A pending attack takes precedence over melee; when neither holds, the icon keeps its
        // current sequence.
        if (this.owner.attackPending) {
            if (this.overheadIcon.sequence != 5) {
                this.overheadIcon.setSequence(5);
            }
        } else if (this.owner.inMelee && this.overheadIcon.sequence != 0) {
            this.overheadIcon.setSequence(0);
        }
    }

    /** Draws pursuit visuals and optional overhead indicators. */
    public void drawPursuit(GfxCanvas g) {
        if (this.owner.state == 6 || this.owner.state == 8 ||
            GameCanvas2.mode == 1) {
            return;
        }
        // Directed mode draws only the current crosshair sequence at the aim and the arc, and
        // needs no target.
        if (this.targetMode == 1) {
            this.crosshairAnim.drawCurrent(g, this.posX >> 8, this.posY >> 8);
            drawPath(g);
            return;
        }
        boolean hittable = false;
        if (this.target == null) {
            return;
        }
        // The aim and lock frames need a weapon type other than 2 and a clear bit 2 in column 6 of
        // the current level's row.
        if (this.owner.currentWeaponType() != 2 &&
            !GameMath.testBits(GameCanvas2.levelTable[GameCanvas2.currentLevel][6], 2)) {
            // hittable is assigned inside this condition, so it stays false whenever an earlier
            // term fails, and the lock frame below then shows 15. The jitter is halved when
            // damped, and (position + jitter) >> 8 gives the pixel position.
            if (this.state != 0 && !this.owner.inMelee &&
                !this.owner.attackPending &&
                this.owner.state != 13 &&
                !GameMath.testBits(GameCanvas2.levelTable[GameCanvas2.currentLevel][6], 2) &&
                (hittable =
                         Tile.isHittable(this.owner.posX >> 8,
                                         this.owner.posY >>
                                         8,
                                         this.target.posX >>
                                         8,
                                         this.target.posY >>
                                         8,
                                         this.target,
                                         GameCanvas2.player))) {
                this.crosshairAnim.drawFrame(g, isAimOnHead() ? 26 : 0,
                                        this.posX +
                                        (this.damped ?
                                         this.jitterX >>
                                         1 :
                                         this.jitterX) >>
                                        8,
                                        this.posY +
                                        (this.damped ?
                                         this.jitterY >>
                                         1 :
                                         this.jitterY) >>
                                        8);
            }
            if (this.state == 2) {
                this.crosshairAnim.drawFrame(g,
                                        hittable && this.owner.state != 13 ?
                                        14 :
                                        15,
                                        this.target.posX >> 8,
                                        this.target.posY >> 8);
            }
        }
        if (this.target.state == 1) {
            return;
        }
        // The icon is drawn only when the owner is in melee, has an attack pending, or is in state
        // 13 with this target as meleeTarget.
        if (!this.owner.inMelee && !this.owner.attackPending &&
            (this.target != this.owner.meleeTarget ||
             this.owner.state != 13)) {
            return;
        }
        // With weapon type 2 or the level bit set, lock frame 14 is drawn here in place of the aim
        // frames above.
        if (this.owner.currentWeaponType() == 2 ||
            GameMath.testBits(GameCanvas2.levelTable[GameCanvas2.currentLevel][6], 2)) {
            this.crosshairAnim.drawFrame(g, 14, this.target.posX >> 8,
                                    this.target.posY >> 8);
        }
        this.overheadIcon.drawCurrent(g, (this.target.posX >> 8) - 6,
                                      (this.target.posY >> 8) - 70);
    }

    /**
     * tick halves both values each frame, so the crosshair shake fades out.
     */
    public void randomizeJitter() {
        this.jitterX = GameMath.randomInRange(-7168, 7168);
        this.jitterY = GameMath.randomInRange(-7168, 7168);
    }

    /** Draws a dotted arc from the owner to the aim point. */
    private void drawPath(GfxCanvas g) {
        // lift starts at minus half the player's muzzleOffsetY in fixed point, and dy is measured
        // from the owner shifted by that lift, so the arc still ends on the aim point.
        int lift = -(GameCanvas2.player.muzzleOffsetY << 7);
        int dx = this.posX - this.owner.posX;
        int dy = this.posY - (this.owner.posY - lift);
        // One dot per 3000 fixed-point units (about 11.7 px), with at least one step so the
        // divisions below never divide by zero.
        int steps = GameMath.approxDistance(dx, dy) / 3000;
        if (steps <= 0) {
            steps = 1;
        }
        // rise drops by fall each step, from 3515 to about -3515, so lift climbs and comes back.
        // Example: a distance of 30000 gives 10 steps and fall 703; the eleven rises 3515, 2812,
        // ..., -3515 sum to 0, so the last dot lands on the aim.
        int rise = 3515;
        int fall = 7030 / steps;
        for (int step = 0; step <= steps; step++) {
            lift += rise;
            rise -= fall;
            int x = this.owner.posX + dx * step / steps;
            int y = this.owner.posY + dy * step / steps - lift;
            // Step 0 lies on the owner and is skipped; each dot is a 2x2 square in screen pixels.
            if (step != 0) {
                g.setColor(0xF0000F);
                g.fillRect((x >> 8) - Camera.cameraX, (y >> 8) - Camera.cameraY, 2, 2);
            }
        }
    }

    /** Caches the sweep range over the current target's figure. */
    public void loadRanges() {
        // Uses the same lookup as setState(2) but keeps the aim position, direction and speed. If
        // the target shows its action track, rangeMax is the first part Y of the move-track frame,
        // and rangeMin and rangeMid are the first two part Ys of the action-track frame. Otherwise
        // all three come from the move-track frame.
        Sprite sprite =
                GameCanvas2.sprites[this.target.moveTrack.animId];
        short frameId = sprite.sequenceFrames[sprite.sequenceStarts[this.target.moveTrack.sequence]];
        if (this.target.showsActionTrack()) {
            this.rangeMax = sprite.partY[sprite.frameStarts[frameId]];
            Sprite shadow =
                    GameCanvas2.sprites[this.target.actionTrack.animId];
            short shadowFrameId = shadow.sequenceFrames[shadow.sequenceStarts[this.target.actionTrack.sequence]];
            this.rangeMin = shadow.partY[shadow.frameStarts[shadowFrameId]];
            this.rangeMid = shadow.partY[shadow.frameStarts[shadowFrameId] + 1];
        } else {
            this.rangeMin = sprite.partY[sprite.frameStarts[frameId]];
            this.rangeMid = sprite.partY[sprite.frameStarts[frameId] + 1];
            this.rangeMax = sprite.partY[sprite.frameStarts[frameId] + 2];
        }
        // + binds tighter than <<, so the offset becomes the fixed-point midpoint of rangeMid and
        // rangeMax: -40 and 0 give -20 << 8 = -5120.
        this.offset = this.rangeMax + this.rangeMid << 7;
    }

    /** Sets the active pursuit state and state-specific distance ranges. */
    public void setState(int state) {
        switch (state) {
            case 0:
                this.offset = 0;
                break;
            case 2:
                // setMode assigns targetMode before calling here, so entering directed mode takes
                // this branch and never reads target.
                if (this.targetMode == 1) {
                    this.crosshairAnim.setSequence(0);
                    break;
                }
                // Auto lock needs a target; the aim first moves halfway toward the target's own
                // position, not the raised approach point.
                moveTowards(this.target.posX,
                                   this.target.posY);
                Sprite sprite =
                        GameCanvas2.sprites[this.target.moveTrack.animId];
                short frameId = sprite.sequenceFrames[sprite.sequenceStarts[this.target.moveTrack.sequence]];
                if (this.target.showsActionTrack()) {
                    this.rangeMax = sprite.partY[sprite.frameStarts[frameId]];
                    Sprite shadow =
                            GameCanvas2.sprites[this.target.actionTrack.animId];
                    short shadowFrameId =
                            shadow.sequenceFrames[shadow.sequenceStarts[this.target.actionTrack.sequence]];
                    this.rangeMin = shadow.partY[shadow.frameStarts[shadowFrameId]];
                    this.rangeMid = shadow.partY[shadow.frameStarts[shadowFrameId] + 1];
                } else {
                    this.rangeMin = sprite.partY[sprite.frameStarts[frameId]];
                    this.rangeMid = sprite.partY[sprite.frameStarts[frameId] + 1];
                    this.rangeMax = sprite.partY[sprite.frameStarts[frameId] + 2];
                }
                this.offset = this.rangeMax + this.rangeMid << 7;
                // speed 0 means the first sweeping tick leaves the offset in place and only picks
                // the speed.
                this.direction = -1;
                this.speed = 0;
                break;
            default:
                break;
        }
        this.state = state;
    }

    /** Moves the aim point halfway toward the given position. */
    public void moveTowards(int px, int py) {
        // Subtraction binds before >>, so the gap is measured in pixels. Each axis then moves by
        // its share of half the distance: with dx 30, dy 40 and a distance of 50, the aim moves 15
        // and 20 px. When the distance is 0, the aim snaps onto the point.
        int dx = px - this.posX >> 8;
        int dy = py - this.posY >> 8;
        int distance = GameMath.approxDistance(dx, dy);
        if (distance != 0) {
            this.posX += (dx * (distance >> 1) / distance << 8);
            this.posY += (dy * (distance >> 1) / distance << 8);
        } else {
            this.posX = px;
            this.posY = py;
        }
    }

    /** Picks the nearest visible unit within range as target. */
    public boolean findTarget() {
        // The search starts from the radius in fixed point: 80 px when the level bit is set,
        // otherwise the owner's range. A candidate must pass the facing check, not be in state 1
        // or 17, be on screen and be strictly nearer than the best so far, so on a tie the earlier
        // nearbyEnemies entry wins.
        int best =
                (GameMath.testBits(GameCanvas2.levelTable[GameCanvas2.currentLevel][6], 2) ?
                 80 :
                 this.owner.currentRange()) <<
                8;
        int bestIndex = -1;
        for (int i = 0; i < GameCanvas2.nearbyEnemyCount; ++i) {
            Tile unit =
                    GameCanvas2.enemies[GameCanvas2.nearbyEnemies[i]];
            int distance;
            if (GameCanvas2.isBelowLine(this.owner.posX,
                                                      this.owner.posY,
                                                      this.owner.facing,
                                                      unit.posX,
                                                      unit.posY) &&
                unit.state != 1 && unit.state != 17 &&
                unit.isOnScreen() &&
                (distance =
                         GameMath.approxDistance(unit.posX -
                                                 this.owner.posX,
                                                 unit.posY -
                                                 this.owner.posY)) <
                best) {
                bestIndex = i;
                best = distance;
            }
        }
        // On failure, both target and state keep their old values.
        if (bestIndex != -1) {
            this.target = GameCanvas2.enemies[GameCanvas2.nearbyEnemies[bestIndex]];
            setState(1);
            return true;
        }
        return false;
    }

    /** Returns whether the unit is inside the owner's range. */
    public boolean isInRange(Tile unit) {
        // Unlike findTarget, this compares the pixel distance with <=, so a unit exactly at range
        // still counts.
        int range = this.owner.currentRange();
        if (GameMath.approxDistance((unit.posX >> 8) -
                                            (this.owner.posX >> 8),
                                        (unit.posY >> 8) -
                                            (this.owner.posY >> 8)) <=
            range) {
            return true;
        }
        return false;
    }

    /** Returns whether the controller is in the chase state. */
    public boolean isLockedOn() {
        if (this.state == 2) {
            return true;
        }
        return false;
    }

    /** Refreshes the targeting mode from the owner's current weapon type. */
    public void refreshMode() {
        int weaponType = this.owner.currentWeaponType();
        // Weapon types past the end of modeTable fall back to auto mode; in the table, only type 3
        // maps to directed mode.
        if (weaponType >= modeTable.length) {
            setMode(0);
            return;
        }
        setMode(modeTable[weaponType]);
    }

    /** Sets pursuit style (auto-target vs directed mode). */
    public void setMode(int mode) {
        if (mode == this.targetMode) {
            return;
        }
        this.targetMode = mode;
        if (this.targetMode == 1) {
            // Entering directed mode moves the aim halfway toward the point 60 facing steps ahead
            // and then locks in state 2. Returning to auto mode goes to search with a zero offset.
            moveTowards(this.owner.posX +
                               60 *
                               GameCanvas2.dirUnitX[this.owner.facing],
                               this.owner.posY +
                               60 * GameCanvas2.dirUnitY[this.owner.facing]);
            setState(2);
            return;
        }
        setState(0);
    }

    /** Moves the aim point in the direction of the pressed keys, kept within the owner's range. */
    public void moveAimByKeys() {
        // dir 8 means no direction. Each row holds a key, the direction it applies from, and the
        // resulting direction. Rows are read once, in order, so a row changes dir only while its
        // key is down and dir equals its second entry, and a row can build only on rows above it.
        int dir = 8;
        for (int i = 0; i < GameCanvas2.keyDirectionTable.length; ++i) {
            if (!GameCanvas.isKeyPressed(GameCanvas2.keyDirectionTable[i][0]) ||
                dir !=
                GameCanvas2.keyDirectionTable[i][1])
                continue;
            dir = GameCanvas2.keyDirectionTable[i][2];
        }
        // The step is kept only while the pixel distance to the owner stays strictly below the
        // range.
        if (dir != 8) {
            int nextX = this.posX +
                       GameCanvas2.dirUnitX[dir] * 8;
            int nextY = this.posY +
                       GameCanvas2.dirUnitY[dir] * 8;
            if (GameMath.approxDistance(this.owner.posX -
                                                       nextX,
                                                   this.owner.posY -
                                                       nextY) >> 8 < this.owner.currentRange()) {
                this.posX = nextX;
                this.posY = nextY;
                return;
            }
            // Past the range, the aim moves toward the point at full range in the pressed
            // direction instead, 2048 units (8 px) along the line per call, and stops within 4 px
            // of it.
            int dx = this.owner.posX +
                   this.owner.currentRange() *
                   GameCanvas2.dirUnitX[dir] - this.posX;
            int dy = this.owner.posY +
                   this.owner.currentRange() *
                   GameCanvas2.dirUnitY[dir] - this.posY;
            int distance;
            if ((distance =
                         GameMath.approxDistance(dx, dy)) >>
                8 >
                4) {
                this.posX += 2048 * dx / distance;
                this.posY += 2048 * dy / distance;
            }
        }
    }

    /** Sets whether the jitter is halved when drawing. */
    public void setDamped(boolean damped) {
        if (damped != this.damped) {
            this.damped = damped;
        }
    }

    /** Freezes or resumes the offset sweep. */
    public void setPaused(boolean paused) {
        // tick moves the offset by direction*speed, so direction 0 holds the sweep still.
        if (paused) {
            this.savedDirection = this.direction;
            this.direction = 0;
            return;
        }
        this.direction = this.savedDirection;
    }

    /** Returns the direction from the owner to the chased target or the aim point. */
    public int getAimDirection() {
        int dy;
        int dx;
        // The target is faced directly only when locked in auto mode; in search, approach and
        // directed mode the aim point is used.
        if (this.target != null && this.state == 2 &&
            this.targetMode == 0) {
            dx = this.target.posX - this.owner.posX;
            dy = this.target.posY - this.owner.posY;
        } else {
            dx = this.posX - this.owner.posX;
            dy = this.posY - this.owner.posY;
        }
        return GameCanvas2.directionOf(dx, dy);
    }

}
