/*
 * Runs one enemy unit: it reads the unit from a level record, chooses a behaviour each tick and
 * draws it. `decode` fills the fields from a `DataReader`. Each `update` first works out an alert
 * level against the player and living allies, which may change `target`. It then reacts to that
 * level and runs the numbered state machine. `setState` does the entry work for a state and
 * `refreshSprite` picks the body animation, which `updateActionTrack` matches with the upper-body
 * track. Positions are fixed point with 8 fractional bits, so `posX >> 8` is a pixel. Per-kind
 * numbers come from `getTemplate()`.
 */
package unnamed;

public final class Tile
extends ObjectScript {

    /**
     * Sequence ids indexed by facing, used for the body track while flinching in state 14.
     */
    public static int[] shakeFrames;
    /**
     * Death sequences indexed by facing, chosen when the target that landed the kill was
     * auto-firing.
     */
    public static int[] burstDeathFrames;
    /**
     * Vertical offset of the gun for the current aim direction; `update` passes it, negated and
     * shifted to fixed point, as the launch height of a grenade.
     */
    public int muzzleOffsetY;
    /**
     * Rounds left before a reload: `fireAttack` takes one per shot and state 12 refills it from
     * template `data[8]`. At alert level 3 a value of zero sends the unit to reload instead of
     * aiming.
     */
    public int clipAmmo;
    /**
     * Gates the random cover roll at alert levels 2 and 3. Both calm ticks and damage set it to
     * true.
     */
    public boolean readyToAttack;
    /**
     * Set by `updateOverlay`. When true, `draw` shows the status sprite even for units that cannot
     * raise an alarm.
     */
    public boolean showOverlay;
    /**
     * Marks a unit killed in mid-jump; `updateJump` enters the death state only when the jump
     * animation ends.
     */
    public boolean pendingDeath;
    /**
     * Set once the alarm has been triggered, after which `canRaiseAlarm` returns false for good.
     */
    public boolean alarmRaised;
    /**
     * Lets a unit without flag bit 1 still chase at alert level 2. Damage and entering states 5 or
     * 8 set it; reaching the post again in state 6, or leaving for cover, clears it.
     */
    public boolean provoked;
    /**
     * Changed only through `setCrouching`, which also halves or doubles `speedScale` and reloads
     * the animations.
     */
    public boolean crouching;
    /**
     * Body sequences per facing for phase 2 of the alarm state, the moment the alarm is raised.
     */
    public static int[] raiseAlarmFrames;
    /**
     * Body sequences per facing for phase 0 of the alarm state, played before the unit walks to
     * the alarm point.
     */
    public static int[] alertStartFrames;
    /**
     * Text id drawn above the unit when flag bit 16 is set; -1 means there is nothing to say.
     */
    public int speechTextId = -1;
    /**
     * World x of the flash line that `draw` clips against while `flashing` is true.
     */
    public int flashX;
    public AnimationPlayer moveTrack;
    public AnimationPlayer actionTrack;
    public AnimationPlayer statusSprite;
    /**
     * Live grenade thrown by this unit. While it is set, no new throw starts; `update` clears it
     * once the missile reports itself invalid.
     */
    public Actor grenade;
    /**
     * Ticks of grace after the target leaves the view cone. `evaluateAlertLevel` sets it to 30 and
     * counts it down, and while it is below 30 `updateOverlay` shows sequence 336.
     */
    public int noticeCountdown = 0;
    public int grenadeTargetY;
    /**
     * Counted down on every update. Entering the flinch state sets it to 10, and `takeDamage` only
     * flinches again once it is at or below zero.
     */
    public int cooldown;
    /**
     * Unit being reacted to. Each update resets it to the player, and it may then be switched to
     * an ally that is a better target.
     */
    public PlayerUnit target;
    public boolean jumping;
    /**
     * Target remembered after reaching alert level 2 or 3. It can still be detected while off
     * screen or outside the view cone, and is dropped when it evaluates to level 0.
     */
    public PlayerUnit trackedTarget;
    /**
     * Fixed-point home post that states 6 and 9 return to; -1 in `postX` means the unit has none.
     */
    public int postX;
    public int postY;
    /**
     * Current cell in `pathXs`/`pathYs`; the path is finished once this reaches `pathLength - 1`.
     */
    public int pathIndex;
    /**
     * Result of `evaluateAlertLevel`, from 0 (target not noticed) up to 3 (target within firing
     * range and visible).
     */
    public int alertLevel;
    /**
     * Fixed-point destination for the move states 5, 8 and 11.
     */
    public int moveX;
    public int moveY;
    public int maxHealth;
    /**
     * Halved when the unit crouches and doubled when it stands, in `setCrouching`.
     */
    public int speedScale;
    /**
     * One of eight directions, stepped with `(facing + 1) % 8` while searching. It indexes every
     * per-facing frame table.
     */
    public int facing;
    /**
     * Facing read from the level record; it is restored on return to the post and on leaving state
     * 17.
     */
    public int baseFacing;
    /**
     * Ticks spent in the current state. `setState` resets it to 0 and `update` adds one at the
     * end; patrol sets it negative so that it counts up through a wait at a waypoint.
     */
    public int timer;
    /**
     * Index into `GameCanvas2.enemyTemplates`, read by `getTemplate`; kinds 2, 7 and 10 can raise
     * the alarm.
     */
    public int kind;
    public int health;
    /**
     * Cells in the current path as returned by `PathFinder.findPath`; the two buffers hold at most
     * 96.
     */
    public int pathLength;
    public short[] pathXs;
    public short[] pathYs;
    /**
     * Sub-step within the death state 1 and the alarm state 4. Phase 3 of state 1 marks the path
     * taken from state 19.
     */
    public int phase;
    public boolean flashing;
    public int phaseTicks;
    /**
     * Pixel position the unit walks to in order to raise the alarm; it is read only for kinds that
     * can raise one.
     */
    public int alarmX;
    public int alarmY;
    /**
     * Wait per waypoint, stored negated into `timer` when the waypoint is reached.
     */
    public byte[] waypointTimes;
    /**
     * Script started on reaching a waypoint, but only when that waypoint's flag bit 1 is set and
     * the id is positive.
     */
    public short[] waypointScripts;
    public byte[] waypointFlags;
    /**
     * Current patrol waypoint; `waypointStep` is +1 or -1, so the patrol runs back and forth along
     * the route.
     */
    public int waypointIndex;
    public int waypointStep;
    /**
     * Waypoint pixel positions stored as x,y pairs, so the waypoint count is `length >> 1`.
     */
    public int[] waypointCoords;
    public Soldier mountedGun = null;
    /**
     * Bits from the level record: 1 chases at alert level 2, 2 patrols, 4 may throw grenades, 16
     * shows speech, 32 shows the alert overlay.
     */
    public byte flags;
    /**
     * In state 2, set once the firing animation has played through, which starts the recovery
     * wait.
     */
    public boolean shotFinished;
    /**
     * Draws the aim marker at the grenade target; it uses animation id 5.
     */
    public AnimationPlayer grenadeMarker;
    public int grenadeTargetX;
    /**
     * Fixed-point landing position and path index that a jump over a blocked cell ends at.
     */
    public int landingX;
    public int landingY;
    public int landingIndex;

    /**
     * True for objects of type 4, the type this class passes to its superclass constructor.
     */
    public static final boolean isEnemy(ObjectScript object) {
        if (object.type == 4) {
            return true;
        }
        return false;
    }

    /**
     * Starts empty: no path, no post (-1) and no gun, aimed at the current player. `decode` must
     * run before the unit updates, because it sets kind, health and the animation ids.
     */
    public Tile() {
        super(4);
        this.pathXs = new short[96];
        this.pathYs = new short[96];
        this.pathLength = 0;
        this.pathIndex = 0;
        this.postX = -1;
        this.postY = -1;
        this.moveTrack = new AnimationPlayer();
        this.actionTrack = new AnimationPlayer();
        this.grenadeMarker = new AnimationPlayer();
        this.grenadeMarker.animId = 5;
        this.statusSprite = null;
        this.target = GameCanvas2.player;
        this.provoked = false;
        this.crouching = false;
        this.alarmRaised = false;
        this.jumping = false;
        this.pendingDeath = false;
        this.showOverlay = false;
        this.trackedTarget = null;
        this.readyToAttack = true;
        this.flashing = false;
        this.flashX = 0;
        this.mountedGun = null;
        this.grenade = null;
    }

    /**
     * Only kinds 2, 7 and 10 can raise the alarm, and only once, because `alarmRaised` stays set
     * afterwards.
     */
    public final boolean canRaiseAlarm() {
        if (this.kind != 2 && this.kind != 7 && this.kind != 10 || this.alarmRaised) {
            return false;
        }
        return true;
    }

    /**
     * Reads a unit record in a fixed order: tag, fixed-point position, kind, facing, flags,
     * variant, four behaviour bytes, a death script id, then a count of location entries. Each
     * entry is x, y, a wait byte, a script short and a flag byte. For a unit that can raise the
     * alarm, the first entry is the alarm point. If any read throws, the trace is printed and the
     * fields read so far stay set.
     */
    public final void decode(DataReader dataReader) {
        try {
            int i;
            this.tag = dataReader.readShort() & 65535;
            this.posX = dataReader.readShort() << 8;
            this.posY = dataReader.readShort() << 8;
            this.kind = dataReader.read() & 255;
            this.baseFacing = this.facing = dataReader.read();
            // Health and maximum both come from template `shorts[0]` of this kind.
            this.maxHealth = this.health = this.getTemplate().shorts[0];
            this.moveTrack.animId = this.getTemplate().data[6];
            this.actionTrack.animId = this.moveTrack.animId;
            this.moveTrack.setSequence(PlayerUnit.idleFrames[this.facing]);
            this.actionTrack.setSequence(PlayerUnit.defaultFrames[this.facing]);
            this.flags = (byte)dataReader.read();
            // The status sprite exists only for alarm-capable or flag-32 units; `draw` and
            // `updateOverlay` use it only under those same conditions.
            if (this.canRaiseAlarm() || (this.flags & 32) != 0) {
                this.statusSprite = new AnimationPlayer();
                this.statusSprite.animId = 0;
                this.statusSprite.setSequence(336);
            }
            this.setVariant((byte)(dataReader.read() & 255));
            // Per-unit tuning bytes: `data[0]` is compared in `rollMiss`, `data[1]` counts
            // grenades left, `data[2]` is the percent chance to seek cover, and `data[3]` resists
            // fleeing in `tryFlee`.
            this.data[0] = (byte)(dataReader.read() & 255);
            this.data[1] = (byte)(dataReader.read() & 255);
            this.data[2] = (byte)(dataReader.read() & 255);
            this.data[3] = (byte)(dataReader.read() & 255);
            // Script started on death; -1 means none.
            this.shorts[0] = dataReader.readShort();
            this.clipAmmo = this.getTemplate().data[8];
            // The entry count is doubled into coordinate slots. For example, a count of 3 gives 6
            // slots; an alarm unit uses 2 of them for the alarm point and keeps 4, which makes two
            // waypoints.
            int coordCount = (dataReader.read() & 255) << 1;
            if (coordCount > 0 && this.canRaiseAlarm()) {
                // The alarm entry keeps its position and script; its wait and flag bytes are read
                // and dropped.
                this.alarmX = dataReader.readShort();
                this.alarmY = dataReader.readShort();
                dataReader.read();
                this.shorts[1] = dataReader.readShort();
                dataReader.read();
                coordCount -= 2;
            }
            if (coordCount > 0) {
                this.waypointCoords = new int[coordCount];
                this.waypointTimes = new byte[coordCount >> 1];
                this.waypointScripts = new short[coordCount >> 1];
                this.waypointFlags = new byte[coordCount >> 1];
                i = 0;
                while (i < this.waypointCoords.length >> 1) {
                    this.waypointCoords[i << 1] = dataReader.readShort();
                    this.waypointCoords[(i << 1) + 1] = dataReader.readShort();
                    this.waypointTimes[i] = (byte)(dataReader.read() & 255);
                    this.waypointScripts[i] = dataReader.readShort();
                    this.waypointFlags[i] = (byte)(dataReader.read() & 255);
                    ++i;
                }
                // A patrol starts at the first waypoint and walks toward the last one.
                this.waypointIndex = 0;
                this.waypointStep = 1;
            }
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Both tracks share the variant so that the body and upper-body frames match; bank is fixed at
     * 1.
     */
    public final void setVariant(int variant) {
        this.moveTrack.variant = variant;
        this.actionTrack.variant = variant;
        this.moveTrack.bank = 1;
        this.actionTrack.bank = 1;
    }

    /**
     * Only units with flag bit 32 show the overlay, and only while a player exists. Alert levels 1
     * to 3 show sequence 335. At level 0 the overlay shows 336 while `noticeCountdown` is below
     * 30, and is hidden otherwise. The sequence is set only when it differs, so a running
     * animation is not restarted.
     */
    public final void updateOverlay() {
        if ((this.flags & 32) != 0 && GameCanvas2.player != null) {
            if (this.alertLevel != 0) {
                if (this.statusSprite.sequence != 335) {
                    this.statusSprite.setSequence(335);
                }
                this.showOverlay = true;
                return;
            }
            if (this.noticeCountdown < 30) {
                if (this.statusSprite.sequence != 336) {
                    this.statusSprite.setSequence(336);
                }
                this.showOverlay = true;
                return;
            }
        }
        this.showOverlay = false;
    }

    /**
     * Leaves dying, cover-moving and state 17 units alone. A patrolling unit with waypoints goes
     * back to its route (7), and any other unit goes idle.
     */
    public final void returnToIdle() {
        if (this.state == 11 || this.state == 1 || this.state == 17) {
            return;
        }
        if (this.waypointCoords != null && (this.flags & 2) != 0) {
            this.setState(7);
            return;
        }
        this.setState(0);
    }

    /**
     * Finds the first frame of the fire sequence for `dir` in sprite 0 and returns the y of that
     * frame's last part. `frameStarts[frameId + 1] - 1` is the last part index because each
     * frame's parts end where the next frame's begin.
     */
    public static final int getMuzzleOffsetY(int dir) {
        Sprite sprite = GameCanvas2.sprites[0];
        short frameId = sprite.sequenceFrames[sprite.sequenceStarts[PlayerUnit.fireFrames[dir]]];
        return sprite.partY[sprite.frameStarts[frameId + 1] - 1];
    }

    /**
     * Only switches when the wanted sequence changes. The new sequence starts at the body track's
     * frame index, wrapped by its own length, so the two tracks stay in step; the muzzle offset is
     * recomputed for the new aim.
     */
    public final void updateActionTrack() {
        int actionFrame;
        if ((actionFrame = this.frameForState(this.targetDirection())) != this.actionTrack.sequence) {
            this.actionTrack.setSequence(actionFrame);
            this.actionTrack.setFrameIndex(this.moveTrack.frameIndex % this.actionTrack.getFrameCount());
            this.muzzleOffsetY = Tile.getMuzzleOffsetY(this.targetDirection());
        }
    }

    /**
     * Picks the upper-body sequence for the current state, with states 0 and 18 giving the same
     * sequence whether crouching or not. Patrol (7) uses the default pose while waiting (`timer <
     * 0`) and the stand pose while walking. Walking states use `pathDirection` instead of `dir`,
     * and state 14 and any state not listed fall back to `defaultFrames`.
     */
    public final int frameForState(int dir) {
        switch (this.state) {
            case 12: {
                if (!this.crouching) {
                    return PlayerUnit.reloadFrames[dir];
                }
                return PlayerUnit.crouchReloadFrames[dir];
            }
            case 16: {
                return PlayerUnit.defaultFrames[dir];
            }
            case 10: {
                return PlayerUnit.gunnerFrames[dir];
            }
            case 9: {
                if (!this.crouching) {
                    return PlayerUnit.guardFrames[dir];
                }
                return PlayerUnit.gatherFrames[dir];
            }
            case 14: {
                break;
            }
            case 2: {
                if (!this.crouching) {
                    return PlayerUnit.fireFrames[dir];
                }
                return PlayerUnit.crouchFireFrames[dir];
            }
            case 13: {
                if (!this.crouching) {
                    return PlayerUnit.fireFrames[dir];
                }
                return PlayerUnit.crouchFireFrames[dir];
            }
            case 15: {
                return PlayerUnit.gatherFrames[dir];
            }
            case 0: 
            case 18: {
                if (!this.crouching) {
                    return PlayerUnit.defaultFrames[dir];
                }
                return PlayerUnit.defaultFrames[dir];
            }
            case 7: {
                if (this.timer < 0) {
                    return PlayerUnit.defaultFrames[this.pathDirection()];
                }
                return PlayerUnit.standFrames[this.pathDirection()];
            }
            case 4: 
            case 5: 
            case 6: 
            case 8: 
            case 11: {
                return PlayerUnit.standFrames[this.pathDirection()];
            }
        }
        return PlayerUnit.defaultFrames[dir];
    }

    /**
     * Aims at the target whenever the unit is alert, except while manning a gun (10) or moving to
     * cover or a gun (11), where it keeps its own facing.
     */
    public final int targetDirection() {
        if (this.alertLevel != 0 && this.state != 10 && this.state != 11) {
            return GameCanvas2.directionOf(this.target.posX - this.posX >> 8, this.target.posY - this.posY >> 8);
        }
        return this.facing;
    }

    /**
     * Takes the direction of the next path segment, or the last one once at the path's end. With
     * fewer than two cells it falls back to `targetDirection`. The cell deltas are shifted by 8 to
     * match the fixed-point scale `directionOf` is given elsewhere.
     */
    public final int pathDirection() {
        int dx;
        int dy;
        if (this.pathIndex < this.pathLength - 1) {
            dx = this.pathXs[this.pathIndex + 1] - this.pathXs[this.pathIndex];
            dy = this.pathYs[this.pathIndex + 1] - this.pathYs[this.pathIndex];
        } else if (this.pathIndex > 0) {
            dx = this.pathXs[this.pathIndex] - this.pathXs[this.pathIndex - 1];
            dy = this.pathYs[this.pathIndex] - this.pathYs[this.pathIndex - 1];
        } else {
            return this.targetDirection();
        }
        return GameCanvas2.directionOf(dx << 8, dy << 8);
    }

    /**
     * Draw order is speech text, body track, upper-body track, status sprite, aim marker and
     * health bar. A dying unit draws only frame 297 (phases 1 and 3, or any non-zero phase while
     * speaking) or nothing (phase 2 and state 17). While flashing, a clip rectangle is set and
     * reset to the full 240x320 screen at the end.
     */
    public final void draw(GfxCanvas gfxCanvas) {
        int x;
        if ((this.flags & 16) != 0 && this.speechTextId != -1) {
            if (this.state != 17) {
                Dispatcher.setFont(GameCanvas2.fonts[1]);
            } else {
                Dispatcher.setFont(GameCanvas2.fonts[0]);
            }
            Dispatcher.getString(this.speechTextId, GameCanvas2.currentText);
            GameCanvas2.wrappedLines = Dispatcher.wrapText(GameCanvas2.currentText, GameCanvas2.wrappedLines, 960, (short)124);
            // Text is anchored 27 pixels above the unit's feet, in screen coordinates.
            Dispatcher.drawWrappedText(GameCanvas2.currentText, GameCanvas2.wrappedLines, 1, GameCanvas2.wrappedLines[0], (this.posX >> 8) - Camera.cameraX, (this.posY >> 8) - Camera.cameraY - 27, 33);
            if (this.state == 1 && this.phase != 0) {
                this.moveTrack.drawFrame(gfxCanvas, 297, this.posX >> 8, this.posY >> 8);
                return;
            }
        }
        if (this.state == 1 && this.phase == 3) {
            this.moveTrack.drawFrame(gfxCanvas, 297, this.posX >> 8, this.posY >> 8);
            return;
        }
        if (this.state == 1 && this.phase == 2 || this.state == 17) {
            return;
        }
        if (this.flashing) {
            // clip to the half of the screen on the facing side of the flash line
            int clipWidth;
            if (this.facing > 4) {
                x = 0;
                clipWidth = this.flashX - Camera.cameraX - 3;
            } else {
                x = this.flashX - Camera.cameraX + 3;
                clipWidth = 240 - (this.flashX - Camera.cameraX + 3);
            }
            // With `facing > 4` the visible part runs from the left edge to 3 pixels before the
            // line; otherwise it runs from 3 pixels past the line to the right edge at 240.
            gfxCanvas.setClip(x, 0, clipWidth, 320);
        }
        x = this.posX >> 8;
        int y = this.posY >> 8;
        this.moveTrack.drawCurrent(gfxCanvas, x, y);
        if (this.showsActionTrack()) {
            this.actionTrack.drawCurrent(gfxCanvas, x, y);
        }
        // The status sprite is hidden while the player has an attack pending on this very unit.
        if ((this.canRaiseAlarm() || this.showOverlay) && this.state != 1 && (!GameCanvas2.player.attackPending || GameCanvas2.player.controller.target != this)) {
            this.statusSprite.drawCurrent(gfxCanvas, x, y - 60);
        }
        // The hit-or-blocked marker appears only when the player uses weapon type 2, can hit this
        // unit, and is neither in melee nor mid-attack. Frame 14 means `isHittable` passes and
        // frame 15 means it fails.
        if (this.isOnScreen() && GameCanvas2.player != null && GameCanvas2.player.state != 6 && this.state != 1 && this.state != 17 && GameCanvas2.player.currentWeaponType() == 2 && GameCanvas2.player.canHit(this) && !GameCanvas2.player.inMelee && !GameCanvas2.player.attackPending) {
            if (Tile.isHittable(GameCanvas2.player.posX >> 8, GameCanvas2.player.posY >> 8, this.posX >> 8, this.posY >> 8, this, GameCanvas2.player)) {
                GameCanvas2.sprites[5].drawFrame(14, x - Camera.cameraX, y - Camera.cameraY, 0);
            } else {
                GameCanvas2.sprites[5].drawFrame(15, x - Camera.cameraX, y - Camera.cameraY, 0);
            }
        }
        if (GameCanvas2.mode != 1 && GameCanvas2.mapType == 1 && this.state != 1) {
            int barWidth;
            // The bar appears at half health or below. Its width is 36 times the health fraction;
            // for example, 40 of 100 gives 36*40/100 = 14 pixels.
            if (this.health <= this.maxHealth >> 1) {
                GameCanvas2.fillColorRect(gfxCanvas, 0, (this.posX >> 8) - Camera.cameraX - 20, (this.posY >> 8) - Camera.cameraY - 55, 40, 5);
                barWidth = 36 * this.health / this.maxHealth;
                GameCanvas2.fillColorRect(gfxCanvas, 65280, (this.posX >> 8) - Camera.cameraX - 18, (this.posY >> 8) - Camera.cameraY - 54, barWidth, 3);
            }
        }
        if (this.flashing) {
            gfxCanvas.setClip(0, 0, 240, 320);
        }
    }

    /**
     * During the throw (13) frame 28 is drawn. Once the grenade is live, the frame is chosen by
     * the missile's `data[1]` against thirds of its `data[2]`. For example, with `data[2]` = 90:
     * below 30 draws 29, below 60 draws 30, and otherwise 31.
     */
    public final void drawGrenadeMarker(GfxCanvas gfxCanvas) {
        if (this.state == 13) {
            this.grenadeMarker.drawCurrent(gfxCanvas, this.grenadeTargetX >> 8, this.grenadeTargetY >> 8);
            this.grenadeMarker.drawFrame(gfxCanvas, 28, this.grenadeTargetX >> 8, this.grenadeTargetY >> 8);
            return;
        }
        if (this.grenade != null && this.grenade.isValid()) {
            this.grenadeMarker.drawCurrent(gfxCanvas, this.grenadeTargetX >> 8, this.grenadeTargetY >> 8);
            if (this.grenade.data[1] < this.grenade.data[2] / 3) {
                this.grenadeMarker.drawFrame(gfxCanvas, 29, this.grenadeTargetX >> 8, this.grenadeTargetY >> 8);
                return;
            }
            if (this.grenade.data[1] < 2 * this.grenade.data[2] / 3) {
                this.grenadeMarker.drawFrame(gfxCanvas, 30, this.grenadeTargetX >> 8, this.grenadeTargetY >> 8);
                return;
            }
            this.grenadeMarker.drawFrame(gfxCanvas, 31, this.grenadeTargetX >> 8, this.grenadeTargetY >> 8);
        }
    }

    /**
     * The upper body is hidden while jumping, dying, flinching or in state 16. It shows only in
     * phase 1 of the alarm state, and for idle states only when standing.
     */
    public final boolean showsActionTrack() {
        if (this.jumping) {
            return false;
        }
        switch (this.state) {
            case 1: 
            case 14: 
            case 16: {
                return false;
            }
            case 4: {
                if (this.phase != 1) {
                    return false;
                }
                return true;
            }
            case 0: 
            case 18: {
                if (this.crouching) {
                    return false;
                }
                return true;
            }
        }
        return true;
    }

    /**
     * One tick of behaviour. State 17 freezes the unit entirely; dying and flinching run their own
     * short paths and return early. Otherwise the unit re-evaluates its alert level, reacts to it,
     * and then steps the state machine. The state switch must come before `updateActionTrack`,
     * because states set in this tick need their sequences matched before both tracks advance.
     */
    public final void update() {
        if (this.state == 17) {
            return;
        }
        super.update();
        --this.cooldown;
        // Flash clipping lasts until more than 8 ticks have passed in the current state, or the
        // unit dies.
        if (this.flashing && (this.timer > 8 || this.state == 1)) {
            this.flashing = false;
        }
        if (this.grenade != null) {
            if (this.grenade.isValid()) {
                this.grenadeMarker.advance();
            } else {
                this.grenade = null;
            }
        }
        if (this.state == 1) {
            // Death: phase 0 plays the fall animation, and phase 1 waits 20 ticks before a bonus
            // may spawn. Phase 2 is no longer drawn.
            switch (this.phase) {
                case 0: {
                    if (this.moveTrack.isFinished()) {
                        this.phase = 1;
                        break;
                    }
                    this.moveTrack.advance();
                    break;
                }
                case 1: {
                    if (++this.phaseTicks >= 20) {
                        GameCanvas2.maybeSpawnBonus(this.posX, this.posY);
                        this.phase = 2;
                    }
                    break;
                }
            }
            return;
        }
        if (this.state == 14) {
            if (this.moveTrack.isFinished()) {
                this.setState(0);
            } else {
                // Flinch knock-back: the unit slides opposite its facing by one direction unit per
                // tick until the animation ends.
                this.posX -= GameCanvas2.dirUnitX[this.facing];
                this.posY -= GameCanvas2.dirUnitY[this.facing];
            }
            this.moveTrack.advance();
            return;
        }
        if (this.statusSprite != null) {
            this.statusSprite.advance();
        }
        int bestAllyLevel = 0;
        int bestAllyIndex = 0;
        // Every evaluation starts from the player; `evaluateAlertLevel` also updates
        // `trackedTarget` and `noticeCountdown` for whichever unit is in `target` when it is
        // called.
        this.target = GameCanvas2.player;
        int prevAlertLevel = this.alertLevel;
        this.alertLevel = this.evaluateAlertLevel();
        if (this.alertLevel != 3) {
            // look for an NPC that is a better target than the player
            for (int i = 0; i < GameCanvas2.allyCount; ++i) {
                // Allies in state 6 or 9 are skipped as targets.
                if (GameCanvas2.allies[i].state == 6 || GameCanvas2.allies[i].state == 9) continue;
                PlayerUnit prevTarget = this.target;
                this.target = GameCanvas2.allies[i];
                int level = this.evaluateAlertLevel();
                // An ally at level 3 wins at once and stays the target. Otherwise the first ally
                // at level 2 is remembered, and the target is put back to the player.
                if (level == 3) {
                    this.alertLevel = level;
                    break;
                }
                if (bestAllyLevel != 2 && level == 2) {
                    bestAllyLevel = level;
                    bestAllyIndex = i;
                }
                this.target = prevTarget;
            }
        }
        // An ally at level 2 replaces the player only when the player rates at level 0 or 1.
        if (this.target == GameCanvas2.player && (this.alertLevel == 0 || this.alertLevel == 1) && bestAllyLevel == 2) {
            this.alertLevel = bestAllyLevel;
            this.target = GameCanvas2.allies[bestAllyIndex];
        }
        switch (this.alertLevel) {
            case 0: {
                if ((this.state == 5 || this.state == 2) && !this.jumping) {
                    // 14080 in fixed point is 55 pixels. A calm unit that was chasing or firing
                    // turns toward a target that close; otherwise it starts searching (9).
                    if (GameMath.approxDistance(this.target.posX - this.posX, this.target.posY - this.posY) < 14080) {
                        this.setFacing(GameCanvas2.directionOf(this.target.posX - this.posX, this.target.posY - this.posY));
                    } else {
                        this.setState(9);
                    }
                }
                this.readyToAttack = true;
                break;
            }
            // At level 2 the reactions are tried in order: raise the alarm, throw a grenade, seek
            // cover, then chase. Chasing needs flag bit 1 or `provoked`.
            case 2: {
                if (this.canRaiseAlarm()) {
                    this.setState(4);
                    break;
                }
                if (this.canThrowGrenade()) {
                    this.beginGrenadeThrow(this.target.posX, this.target.posY);
                    break;
                }
                // Busy units (throwing, grenade in flight, on or heading to a gun) do not pick a
                // new reaction.
                if (this.state == 13 || this.grenade != null || this.state == 10 || this.state == 11) break;
                if (!this.crouching && this.readyToAttack && this.rollSeekCover()) {
                    this.tryTakeCover(this.target.posX, this.target.posY);
                    break;
                }
                if ((this.flags & 1) == 0 && !this.provoked || this.state == 10 || this.state == 11) break;
                this.moveX = this.target.posX;
                this.moveY = this.target.posY;
                this.setState(5);
                break;
            }
            case 3: {
                if (this.canRaiseAlarm()) {
                    this.setState(4);
                    break;
                }
                // At level 3, units already jumping, on or heading to a gun, reloading, throwing
                // or firing keep what they are doing.
                if (this.jumping || this.state == 10 || this.state == 11 || this.state == 12 || this.state == 13 || this.state == 2) break;
                if (!this.crouching && this.readyToAttack && this.rollSeekCover()) {
                    this.tryTakeCover(this.target.posX, this.target.posY);
                    break;
                }
                // With ammo, a crouching unit aims from cover (15) unless it is already in its
                // recovery (16), and a standing unit aims (18); without ammo it reloads (12).
                if (this.clipAmmo > 0) {
                    if (this.crouching) {
                        if (this.state != 16) {
                            this.setState(15);
                        }
                    } else {
                        this.setState(18);
                    }
                } else {
                    this.setState(12);
                }
            }
        }
        switch (this.state) {
            case 0: {
                int dir;
                if ((dir = this.targetDirection()) != this.facing) {
                    this.setFacing(dir);
                }
                // An idle unit that has a post it is away from starts searching, which later leads
                // back to the post.
                if (this.postX == -1) break;
                this.setState(9);
                break;
            }
            case 1: {
                return;
            }
            case 2: {
                // When the firing animation finishes the first time, the timer restarts. The unit
                // then recovers for template `data[10]` ticks, going to state 16 if crouched or 0
                // if standing.
                if (!this.shotFinished && this.actionTrack.isFinished()) {
                    this.timer = 0;
                    this.shotFinished = true;
                    this.actionTrack.advance();
                }
                if (this.timer <= this.getTemplate().data[10] || !this.shotFinished) break;
                this.shotFinished = false;
                if (!this.crouching) {
                    this.setState(0);
                    break;
                }
                this.setState(16);
                break;
            }
            case 4: {
                // Alarm run: play the start animation, walk to `alarmX`/`alarmY`, then play the
                // raise animation. When it ends, nearby units are triggered within template
                // `shorts[7]` and the optional alarm script starts.
                switch (this.phase) {
                    case 0: {
                        if (this.moveTrack.isFinished()) {
                            this.phase = 1;
                            this.planPath(this.alarmX, this.alarmY);
                            this.refreshSprite();
                        }
                        break;
                    }
                    case 1: {
                        if (this.stepAlongPath()) {
                            this.phase = 2;
                            this.refreshSprite();
                        }
                        break;
                    }
                    case 2: {
                        if (!this.moveTrack.isFinished()) break;
                        GameCanvas2.triggerNearby(this.posX >> 8, this.posY >> 8, this.getTemplate().shorts[7]);
                        this.alarmRaised = true;
                        if (this.shorts[1] > 0) {
                            GameCanvas2.scriptVm.spawn(this.shorts[1], -1);
                        }
                        this.setState(0);
                        break;
                    }
                }
                break;
            }
            case 6: {
                // On reaching the post the unit forgets it and turns back to its original facing.
                if (!this.stepAlongPath()) break;
                this.postX = -1;
                this.postY = -1;
                this.provoked = false;
                this.setFacing(this.baseFacing);
                this.setState(0);
                break;
            }
            case 7: {
                // A negative timer means the unit is waiting at a waypoint; the timer counts up to
                // 0, and at 0 the walk animation is restored.
                if (this.waypointCoords == null || this.waypointCoords.length <= 0 || this.timer < 0) break;
                if (this.timer == 0) {
                    this.refreshSprite();
                }
                if (!this.stepAlongPath()) break;
                this.timer = -this.waypointTimes[this.waypointIndex];
                this.refreshSprite();
                if ((this.waypointFlags[this.waypointIndex] & 1) != 0 && this.waypointScripts[this.waypointIndex] > 0) {
                    GameCanvas2.scriptVm.spawn(this.waypointScripts[this.waypointIndex], -1);
                }
                // The index moves in the current direction. For example, with 3 waypoints going
                // forward, index 2 advances to 3, which is out of range. It is set back to 2, the
                // step flips to -1, and a path to waypoint 2 is planned again.
                this.waypointIndex += this.waypointStep;
                if (this.waypointStep > 0 ? this.waypointIndex < this.waypointCoords.length >> 1 : this.waypointIndex > -1) {
                    this.planPath(this.waypointCoords[2 * this.waypointIndex], this.waypointCoords[2 * this.waypointIndex + 1]);
                    break;
                }
                // reached an end of the patrol route: turn around
                this.waypointIndex = this.waypointStep > 0 ? (this.waypointCoords.length >> 1) - 1 : 0;
                this.waypointStep *= -1;
                this.planPath(this.waypointCoords[2 * this.waypointIndex], this.waypointCoords[2 * this.waypointIndex + 1]);
                break;
            }
            case 5: {
                if (this.stepAlongPath()) {
                    this.setState(0);
                    break;
                }
                // Chasing replans only when the target has moved more than 100 pixels from the
                // current destination.
                if (GameMath.approxDistance(this.moveX - this.target.posX, this.moveY - this.target.posY) >> 8 <= 100) break;
                this.moveToward(this.target.posX, this.target.posY);
                break;
            }
            case 8: {
                if (!this.stepAlongPath()) break;
                this.setState(9);
                break;
            }
            case 9: {
                // Searching turns one step every 6 ticks. After 48 ticks on map type 1 there is a
                // 50% chance to go to a cover spot; otherwise the unit returns to its post.
                if (this.timer > 48) {
                    int cell;
                    if (GameCanvas2.mapType != 1 || GameMath.nextRandom() % 2 != 0 || (cell = GameCanvas2.findCoverSpot(this.posX, this.posY, this.target.posX, this.target.posY)) == -1) {
                        this.setState(6);
                        break;
                    }
                    this.postX = -1;
                    this.postY = -1;
                    this.provoked = false;
                    // packed cell: column in the low byte, row in the upper half
                    this.moveX = TileMap.collisionCellHeight * (cell & 255) << 8;
                    this.moveY = TileMap.collisionCellWidth * (cell >> 16) << 8;
                    this.setState(11);
                    break;
                }
                if (this.timer % 6 != 0) break;
                this.setFacing((this.facing + 1) % 8);
                break;
            }
            case 10: {
                // The unit leaves the gun when it is alert at level 2 or 3 and the gun's
                // `findTarget` fails. Otherwise the gunner is pinned to the gun's position and
                // heading.
                if (this.alertLevel != 0 && this.alertLevel != 1 && !this.mountedGun.findTarget()) {
                    this.mountedGun = null;
                    this.setState(0);
                    break;
                }
                this.posX = this.mountedGun.getGunnerX();
                this.posY = this.mountedGun.getGunnerY();
                this.setFacing(this.mountedGun.heading);
                break;
            }
            case 11: {
                // Moving toward a gun is abandoned if the gun's state is no longer 0. On arrival
                // the unit mans the gun, or, heading for cover, turns to face the target.
                if (this.mountedGun != null && this.mountedGun.state != 0) {
                    this.setState(0);
                    break;
                }
                if (this.stepAlongPath()) {
                    if (this.mountedGun != null) {
                        this.setState(10);
                        break;
                    }
                    this.setState(0);
                    if (this.target == null) break;
                    this.setFacing(GameCanvas2.directionOf(this.target.posX - this.posX, this.target.posY - this.posY));
                    break;
                }
                break;
            }
            case 13: {
                if (this.actionTrack.isFinished()) {
                    // The grenade is launched when the throw animation ends and takes one from the
                    // count in `data[1]`. The launch height is the muzzle offset, negated and in
                    // fixed point.
                    this.grenade = GameCanvas2.createMissile(this.posX, this.posY, this.grenadeTargetX, this.grenadeTargetY, -(this.muzzleOffsetY << 8), this.facing, 1);
                    --this.data[1];
                    this.setState(0);
                }
                this.grenadeMarker.advance();
                break;
            }
            case 12: {
                if (!this.actionTrack.isFinished()) break;
                this.clipAmmo = this.getTemplate().data[8];
                this.setState(0);
                break;
            }
            case 15: {
                if (this.timer <= 20) break;
                this.setState(2);
                break;
            }
            case 18: {
                if (this.timer <= this.getTemplate().data[11]) break;
                this.setState(2);
                break;
            }
            case 16: {
                if (this.timer <= 40) break;
                this.setState(0);
            }
        }
        // While manning a gun, the upper-body track advances only when the gun's state is 2.
        this.updateActionTrack();
        this.moveTrack.advance();
        if (this.state != 10 || this.mountedGun.state == 2) {
            this.actionTrack.advance();
        }
        // Nearby enemies are alerted when this unit's level changes to 2 or 3, within half of
        // template `shorts[6]`.
        if (prevAlertLevel != this.alertLevel && this.alertLevel != 0 && this.alertLevel != 1) {
            GameCanvas2.alertEnemiesNear(this.posX >> 8, this.posY >> 8, this.target.posX >> 8, this.target.posY >> 8, this.getTemplate().shorts[6] >> 1);
        }
        ++this.timer;
    }

    /**
     * Rejects spots within 100 pixels (25600 in fixed point) of the player or of any ally, so that
     * cover and flee points keep clear of them.
     */
    public final boolean canPlaceAt(int x, int y) {
        if (GameCanvas2.player != null && GameMath.approxDistance(x - GameCanvas2.player.posX, y - GameCanvas2.player.posY) < 25600) {
            return false;
        }
        int i = 0;
        while (i < GameCanvas2.allyCount) {
            if (GameMath.approxDistance(x - GameCanvas2.allies[i].posX, y - GameCanvas2.allies[i].posY) < 25600) {
                return false;
            }
            ++i;
        }
        return true;
    }

    /**
     * Asks the map for a cover cell between the unit and the threat, converts it to a fixed-point
     * position, and accepts it only if it is clear of players and within template `shorts[3]`
     * pixels of the threat. If it is accepted, the unit heads there (11); otherwise it returns
     * false and the state is unchanged.
     */
    public final boolean tryTakeCover(int x, int y) {
        int cell;
        int destX;
        int destY;
        if ((cell = GameCanvas2.findCoverSpot(this.posX, this.posY, x, y)) != -1) {
            destX = TileMap.collisionCellHeight * (cell & 255) << 8;
            destY = TileMap.collisionCellWidth * (cell >> 16) << 8;
            if (this.canPlaceAt(destX, destY) && GameMath.approxDistance(x - destX, y - destY) <= this.getTemplate().shorts[3] << 8) {
                this.moveX = destX;
                this.moveY = destY;
                this.setState(11);
                return true;
            }
        }
        return false;
    }

    /**
     * Clears `jumping` as a side effect, then succeeds with a chance of `data[2]` percent.
     */
    public final boolean rollSeekCover() {
        this.jumping = false;
        if (GameMath.nextRandom() % 100 < this.data[2]) {
            return true;
        }
        return false;
    }

    /**
     * The draw's bound grows as the target gets farther away. For example, with range `shorts[3]`
     * = 120 and a target 40 pixels away, the bound is 100 - (80 >> 1) = 60, and a draw above
     * `data[0]` is a miss. Past the range, the bound climbs above 100.
     */
    public final boolean rollMiss(int distance) {
        if (GameMath.nextRandomBelow(100 - (this.getTemplate().shorts[3] - (distance >> 8) >> 1)) > this.data[0]) {
            return true;
        }
        return false;
    }

    /**
     * Needs flag bit 4 and a grenade left in `data[1]`, and no grenade in flight. It also fails
     * while on a gun, raising the alarm, jumping or already throwing.
     */
    public final boolean canThrowGrenade() {
        if (this.state == 10 || this.state == 4 || this.jumping || this.grenade != null || (this.flags & 4) == 0 || this.data[1] <= 0 || this.state == 13) {
            return false;
        }
        return true;
    }

    public final void beginGrenadeThrow(int x, int y) {
        this.grenadeTargetX = x;
        this.grenadeTargetY = y;
        this.setState(13);
    }

    /**
     * A wall cell (type 0) on the line always blocks. A cover cell (type 1) blocks only a
     * crouching unit, unless it is flinching, has just finished a shot, or is aiming from cover
     * (15).
     */
    public static final boolean isHittable(int fromX, int fromY, int toX, int toY, Tile unit, PlayerUnit shooter) {
        boolean wallBetween = GameCanvas2.hasCellOnLine(fromX, fromY, toX, toY, 0);
        boolean coverBetween = GameCanvas2.hasCellOnLine(fromX, fromY, toX, toY, 1);
        if (!wallBetween && !coverBetween) {
            return true;
        }
        if (wallBetween) {
            return false;
        }
        if (unit.state == 14 || unit.state == 2 && unit.shotFinished || unit.state == 15) {
            return true;
        }
        if (unit.crouching) {
            return false;
        }
        return true;
    }

    /**
     * Always uses one round, even on a miss. A hit does template `data[7]` damage unless the line
     * is blocked or the target is crouching in cover; firing (2) and state 7 targets get no cover.
     */
    public final void fireAttack() {
        --this.clipAmmo;
        if (this.rollMiss(GameMath.approxDistance(this.posX - this.target.posX, this.posY - this.target.posY))) {
            // a miss still consumes these random draws
            GameMath.randomInRange(15, 25);
            GameMath.nextRandomBelow(2);
            GameMath.randomInRange(15, 25);
            GameMath.nextRandomBelow(2);
            return;
        }
        boolean coverBlocks = false;
        if (this.target.crouching && this.target.state != 2 && this.target.state != 7) {
            coverBlocks = GameCanvas2.isCoveredFrom(this.target.posX >> 8, this.target.posY >> 8, this.posX >> 8, this.posY >> 8, true);
        }
        if (!(coverBlocks || GameCanvas2.isBlocked(this.posX >> 8, this.posY >> 8, this.target.posX >> 8, this.target.posY >> 8))) {
            int healthBefore = this.target.health;
            this.target.takeDamage(this.getTemplate().data[7], this.posX, this.posY);
            // The hit effect is placed only if the target's health actually dropped, at the y of
            // the second part in the first frame of its current upper-body sequence.
            if (this.target.health != healthBefore) {
                Sprite sprite = GameCanvas2.sprites[this.target.actionTrack.animId];
                short frameId = sprite.sequenceFrames[sprite.sequenceStarts[this.target.actionTrack.sequence]];
                short hitY = sprite.partY[sprite.frameStarts[frameId] + 1];
                GameCanvas2.createEffect(this.target.posX, this.target.posY + (hitY << 8), 8, 16);
            }
        }
    }

    /**
     * Picks the body sequence for the state, facing and crouch. States not listed keep their
     * current sequence, and `updateActionTrack` is called at the end so that both tracks change
     * together.
     */
    public final void refreshSprite() {
        switch (this.state) {
            case 0: 
            case 18: {
                if (!this.crouching) {
                    this.moveTrack.setSequence(PlayerUnit.idleFrames[this.facing]);
                    break;
                }
                this.moveTrack.setSequence(PlayerUnit.crouchIdleFrames[this.facing]);
                break;
            }
            case 2: 
            case 9: 
            case 13: {
                if (!this.crouching) {
                    this.moveTrack.setSequence(PlayerUnit.readyFrames[this.facing]);
                    break;
                }
                this.moveTrack.setSequence(PlayerUnit.crouchReadyFrames[this.facing]);
                break;
            }
            case 12: {
                if (!this.crouching) {
                    this.moveTrack.setSequence(PlayerUnit.readyFrames[this.facing]);
                    break;
                }
                this.moveTrack.setSequence(PlayerUnit.crouchReadyFrames[this.facing]);
                break;
            }
            case 14: {
                this.moveTrack.setSequence(shakeFrames[this.facing]);
                break;
            }
            case 4: {
                switch (this.phase) {
                    case 0: {
                        this.moveTrack.setSequence(alertStartFrames[this.facing]);
                        break;
                    }
                    case 1: {
                        if (this.jumping) {
                            this.moveTrack.setSequence(PlayerUnit.dashFrames[this.facing]);
                            break;
                        }
                        this.moveTrack.setSequence(PlayerUnit.walkFrames[this.facing]);
                        break;
                    }
                    case 2: {
                        this.moveTrack.setSequence(raiseAlarmFrames[this.facing]);
                        break;
                    }
                }
                break;
            }
            case 5: 
            case 6: 
            case 8: 
            case 11: {
                if (this.jumping) {
                    this.moveTrack.setSequence(PlayerUnit.dashFrames[this.facing]);
                    break;
                }
                this.moveTrack.setSequence(PlayerUnit.walkFrames[this.facing]);
                break;
            }
            case 7: {
                if (this.jumping) {
                    this.moveTrack.setSequence(PlayerUnit.dashFrames[this.facing]);
                    break;
                }
                if (this.timer < 0) {
                    this.moveTrack.setSequence(PlayerUnit.idleFrames[this.facing]);
                    break;
                }
                this.moveTrack.setSequence(PlayerUnit.walkFrames[this.facing]);
                break;
            }
            case 15: {
                this.moveTrack.setSequence(PlayerUnit.crouchReadyFrames[this.facing]);
                break;
            }
            case 16: {
                this.moveTrack.setSequence(PlayerUnit.crouchIdleFrames[this.facing]);
                break;
            }
            case 10: {
                this.moveTrack.setSequence(PlayerUnit.readyFrames[this.facing]);
                break;
            }
        }
        this.updateActionTrack();
    }

    /**
     * Moves one tick along the planned path and returns true only once the path is used up,
     * resetting it to empty. If the next cell is type 1, the unit jumps to the first type-15 cell
     * beyond it, or gives up and reports arrival if there is none. A unit being chased by the
     * player in melee does not move.
     */
    public final boolean stepAlongPath() {
        if (this.jumping) {
            this.updateJump();
            return false;
        }
        if (this.pathIndex >= this.pathLength - 1) {
            this.pathIndex = 0;
            this.pathLength = 0;
            return true;
        }
        if (TileMap.cellAt(this.pathYs[this.pathIndex + 1] * TileMap.mapWidth + this.pathXs[this.pathIndex + 1]) == 1) {
            // next cell is blocked: jump to the first cell of type 15 further along the path
            for (int i = this.pathIndex + 2; i < this.pathLength; ++i) {
                if (TileMap.cellAt(this.pathYs[i] * TileMap.mapWidth + this.pathXs[i]) != 15) continue;
                this.landingX = this.pathXs[i] * TileMap.collisionCellHeight << 8;
                this.landingY = this.pathYs[i] * TileMap.collisionCellWidth << 8;
                this.landingIndex = i;
                this.jumping = true;
                this.setFacing(this.pathDirection());
                this.refreshSprite();
                this.updateJump();
                if (GameCanvas2.player != null && GameCanvas2.player.controller != null && GameCanvas2.player.controller.target == this) {
                    // The player's controller reloads its ranges when the unit it targets changes
                    // stance or position.
                    GameCanvas2.player.controller.loadRanges();
                }
                return false;
            }
            this.jumping = false;
            return true;
        }
        if (this.isChasedByPlayer()) {
            return false;
        }
        int dx = this.pathXs[this.pathIndex + 1] - this.pathXs[this.pathIndex];
        int dy = this.pathYs[this.pathIndex + 1] - this.pathYs[this.pathIndex];
        this.setFacing(this.pathDirection());
        // Template `data[9]` is pixels per tick; a step counts as done once the position passes
        // the next cell's pixel coordinate in the direction of travel.
        byte speed = this.getTemplate().data[9];
        if (dx * dy != 0) {
            // diagonal step: 179/256 is roughly 1/sqrt(2)
            this.posX += dx * speed * 179;
            this.posY += dy * speed * 179;
        } else {
            this.posX += dx * speed << 8;
            this.posY += dy * speed << 8;
        }
        if (dx > 0 && this.posX >> 8 > this.pathXs[this.pathIndex + 1] * TileMap.collisionCellHeight) {
            ++this.pathIndex;
        } else if (dx < 0 && this.posX >> 8 < this.pathXs[this.pathIndex + 1] * TileMap.collisionCellHeight) {
            ++this.pathIndex;
        } else if (dy > 0 && this.posY >> 8 > this.pathYs[this.pathIndex + 1] * TileMap.collisionCellWidth) {
            ++this.pathIndex;
        } else if (dy < 0 && this.posY >> 8 < this.pathYs[this.pathIndex + 1] * TileMap.collisionCellWidth) {
            ++this.pathIndex;
        }
        // Stance follows the terrain: the unit crouches when `isNearCover` reports cover at its
        // new position.
        this.setCrouching(GameCanvas2.isNearCover(this.posX >> 8, this.posY >> 8, this.facing, this.crouching));
        return false;
    }

    /**
     * The first 4 frames of the jump animation leave the unit in place. After that, each frame
     * covers the remaining gap divided by the frames left. For example, with 10 frames at index 5,
     * 4 frames remain, so it moves a quarter of the gap. At the end it snaps to the landing cell
     * and resumes the path from there, or dies if killed mid-air.
     */
    private void updateJump() {
        if (this.moveTrack.isFinished()) {
            this.setCrouching(false);
            if (this.pendingDeath) {
                this.setState(1);
                return;
            }
            this.posX = this.landingX;
            this.posY = this.landingY;
            this.pathIndex = this.landingIndex;
            this.jumping = false;
            this.refreshSprite();
            if (GameCanvas2.player != null && GameCanvas2.player.controller != null && GameCanvas2.player.controller.target == this) {
                GameCanvas2.player.controller.loadRanges();
                return;
            }
        } else if (this.moveTrack.frameIndex > 3) {
            int remaining;
            if ((remaining = this.moveTrack.getFrameCount() - this.moveTrack.frameIndex - 1) > 0) {
                this.posX += (this.landingX - this.posX) / remaining;
                this.posY += (this.landingY - this.posY) / remaining;
            } else {
                this.posX = this.landingX;
                this.posY = this.landingY;
            }
        }
    }

    /**
     * Takes a pixel destination and turns both ends into collision cells. Cell types 15 and 1 are
     * passed to the path finder, so paths may cross type-1 cells, which `stepAlongPath` handles by
     * jumping.
     */
    public final void planPath(int x, int y) {
        int[] walkableTiles = new int[]{15, 1};
        this.pathLength = PathFinder.findPath((this.posX >> 8) / TileMap.collisionCellHeight, (this.posY >> 8) / TileMap.collisionCellWidth, x / TileMap.collisionCellHeight, y / TileMap.collisionCellWidth, this.pathXs, this.pathYs, walkableTiles);
        this.pathIndex = 0;
    }

    /**
     * Plans to a point near the fixed-point target, offset by the vector (dy, dx) scaled by range
     * `shorts[3]` times a random spread from -3 to 3, over 3 times the distance. Spread 0 goes
     * straight to the target. The long cast keeps the product from overflowing, and `max(1, ...)`
     * avoids dividing by zero.
     */
    public final void moveToward(int x, int y) {
        int dx = this.posX - x;
        int dy = this.posY - y;
        int dist = Math.max(1, GameMath.approxDistance(dx, dy));
        int spread = GameMath.randomInRange(-3, 3);
        this.moveX = x + (int)((long)dy * (this.getTemplate().shorts[3] << 8) * spread / (3 * dist));
        this.moveY = y + (int)((long)dx * (this.getTemplate().shorts[3] << 8) * spread / (3 * dist));
        this.planPath(this.moveX >> 8, this.moveY >> 8);
    }

    /**
     * Ignores re-entering the same state, and never leaves death (1). The timer resets and jumping
     * is cancelled, then the entry work runs and may redirect the new state. Idle becomes patrol
     * for flag bit 2, return-to-post without a post becomes idle, and firing on map type 2 becomes
     * idle. Bit 2048 of the body track's flags is set only on entering death and cleared on every
     * other change.
     */
    public final void setState(int newState) {
        if (this.state == newState || this.state == 1) {
            return;
        }
        this.timer = 0;
        this.updateOverlay();
        this.jumping = false;
        this.moveTrack.flags &= -2049;
        switch (this.state) {
            case 17: {
                this.setFacing(this.baseFacing);
            }
        }
        switch (newState) {
            case 0: {
                if ((this.flags & 2) == 0) break;
                newState = 7;
                break;
            }
            case 1: {
                this.moveTrack.flags |= 2048;
                // The fall sequence depends on how the target killed the unit: blast or target
                // mode 1, auto-fire, or a plain fall. The blast flag is consumed here.
                if (PlayerUnit.blastHit || this.target.controller.targetMode == 1) {
                    PlayerUnit.blastHit = false;
                    this.moveTrack.setSequence(PlayerUnit.blastFallFrames[this.facing]);
                } else if (this.target.autoFiring) {
                    this.moveTrack.setSequence(burstDeathFrames[this.facing]);
                } else {
                    this.moveTrack.setSequence(PlayerUnit.fallFrames[this.facing]);
                }
                this.phase = 0;
                if (this.shorts[0] != -1) {
                    GameCanvas2.scriptVm.spawn(this.shorts[0], -1);
                }
                break;
            }
            case 16: 
            case 15: {
                // Crouch states notify the player's controller when it targets this unit, then
                // fall through to the search case's timer reset.
                if (GameCanvas2.player != null && GameCanvas2.player.controller != null && GameCanvas2.player.controller.target == this) {
                    GameCanvas2.player.controller.loadRanges();
                }
            }
            case 9: {
                this.timer = 0;
                break;
            }
            case 4: {
                this.statusSprite.setSequence(335);
                if (this.postX == -1) {
                    this.postX = this.posX;
                    this.postY = this.posY;
                }
                this.phase = 0;
                break;
            }
            case 6: {
                if (this.postX != -1) {
                    // The post is stored in fixed point, so it is shifted down to pixels for
                    // `planPath`.
                    this.planPath(this.postX >> 8, this.postY >> 8);
                    break;
                }
                newState = 0;
                break;
            }
            case 13: {
                this.grenadeMarker.setSequence(1);
                break;
            }
            case 14: {
                this.cooldown = 10;
                break;
            }
            case 2: {
                if (GameCanvas2.mapType == 2) {
                    newState = 0;
                    break;
                }
                this.shotFinished = false;
                // A shot is fired as state 2 is entered, so each entry into firing is exactly one
                // attack.
                this.fireAttack();
                break;
            }
            case 7: {
                if (this.waypointCoords == null) break;
                this.planPath(this.waypointCoords[0], this.waypointCoords[1]);
                break;
            }
            case 5: 
            case 8: {
                if (this.postX == -1) {
                    this.postX = this.posX;
                    this.postY = this.posY;
                }
                this.provoked = true;
                // The chase path starts from the requested destination with random spread, and the
                // current position becomes the post if there was none.
                this.moveToward(this.moveX, this.moveY);
                break;
            }
            case 10: {
                this.mountedGun.alert();
                break;
            }
            case 11: {
                this.planPath(this.moveX >> 8, this.moveY >> 8);
            }
        }
        // A unit leaving state 19 goes straight to death phase 3 whatever state was asked for,
        // skipping `refreshSprite` and the trigger check.
        if (this.state != 19) {
            this.state = newState;
            this.refreshSprite();
        } else {
            this.state = 1;
            this.phase = 3;
        }
        if (this.state == 1 && this.phase != 3) {
            GameCanvas2.checkTriggerConditions(1);
        }
    }

    /**
     * Changing facing reloads the sequences, since every frame table is indexed by facing.
     */
    public final void setFacing(int newFacing) {
        if (this.facing == newFacing) {
            return;
        }
        this.facing = newFacing;
        this.refreshSprite();
    }

    /**
     * Per-kind numbers: `shorts[3]`, `shorts[4]` and `shorts[5]` are the ranges for alert levels
     * 3, 2 and 1, and `shorts[6]` is the alert radius. `data` holds ammo, damage, speed and timing
     * values.
     */
    public final ObjectScript getTemplate() {
        return GameCanvas2.enemyTemplates[this.kind];
    }

    /**
     * The unit turns toward the source unless jumping. The first hit at full health alerts nearby
     * enemies on map type 1 (half the radius if that hit kills). It then flinches if the cooldown
     * allows, and an alarm-capable unit goes to raise the alarm unless the target is auto-firing.
     */
    public final void takeDamage(int amount, int fromX, int fromY) {
        int healthBefore = this.health;
        if (!this.jumping) {
            this.setFacing(GameCanvas2.directionOf(fromX - this.posX, fromY - this.posY));
        }
        this.health -= amount;
        if (this.health <= 0) {
            if (GameCanvas2.mapType == 1 && healthBefore == this.maxHealth) {
                GameCanvas2.alertEnemiesNear(this.posX >> 8, this.posY >> 8, this.target.posX >> 8, this.target.posY >> 8, this.getTemplate().shorts[6] >> 1);
            }
            if (this.jumping) {
                // Death in mid-air waits for the landing, because `updateJump` owns the position
                // until then.
                this.pendingDeath = true;
                return;
            }
            this.setState(1);
            return;
        }
        if (healthBefore == this.maxHealth && this.target != null && GameCanvas2.mapType == 1) {
            GameCanvas2.alertEnemiesNear(this.posX >> 8, this.posY >> 8, this.target.posX >> 8, this.target.posY >> 8, this.getTemplate().shorts[6]);
        }
        this.provoked = true;
        this.readyToAttack = true;
        if (amount > 0 && !this.jumping && this.cooldown <= 0) {
            this.setState(14);
        }
        if (this.target != null && !this.target.autoFiring && this.canRaiseAlarm()) {
            this.setState(4);
        }
    }

    /**
     * Map types 1 and 3 test against a 240x320 view; other types use a 480x640 area.
     */
    public final boolean isOnScreen() {
        int screenX = (this.posX >> 8) - Camera.cameraX;
        int screenY = (this.posY >> 8) - Camera.cameraY;
        if (GameCanvas2.mapType == 1 || GameCanvas2.mapType == 3) {
            if (screenX >= 0 && screenX <= 240 && screenY >= 0 && screenY <= 320) {
                return true;
            }
            return false;
        }
        if (screenX >= 0 && screenX <= 480 && screenY >= 0 && screenY <= 640) {
            return true;
        }
        return false;
    }

    public final void setCrouching(boolean crouch) {
        if (this.crouching != crouch) {
            this.crouching = crouch;
            // `speedScale` is halved on crouching and doubled on standing; `refreshSprite`
            // switches to the crouch or stand poses.
            this.speedScale = this.crouching ? this.speedScale >> 1 : this.speedScale << 1;
            this.refreshSprite();
            if (GameCanvas2.player != null && GameCanvas2.player.controller != null && GameCanvas2.player.controller.target == this) {
                GameCanvas2.player.controller.loadRanges();
            }
        }
    }

    /**
     * Level 2 or 3 makes the current target the remembered one; level 0 forgets it, but only if
     * the current target is the remembered one.
     */
    public final void updateTrackedTarget(int level) {
        if (this.target == this.trackedTarget && level == 0) {
            this.trackedTarget = null;
            return;
        }
        if (this.target != this.trackedTarget && (level == 3 || level == 2)) {
            this.trackedTarget = this.target;
        }
    }

    /**
     * Beyond template `shorts[4]` nothing is seen. Otherwise the target must lie within 2 of the
     * 16 directions on either side of the facing (facing times 2), wrapping past 0. For example,
     * facing 0 and direction 15 gives 16 - 15 = 1, which is inside the cone.
     */
    public final boolean isInViewCone(int x, int y, int dist) {
        if (dist > this.getTemplate().shorts[4]) {
            return false;
        }
        int dir = GameCanvas2.direction16Of(x - this.posX, y - this.posY);
        if (Math.abs(dir - (this.facing << 1)) <= 2 || 16 - Math.abs(dir - (this.facing << 1)) <= 2) {
            return true;
        }
        return false;
    }

    /**
     * True while the player is in state 2, in melee, and aimed at this unit.
     */
    public final boolean isChasedByPlayer() {
        if (GameCanvas2.player != null && GameCanvas2.player.state == 2 && GameCanvas2.player.inMelee && GameCanvas2.player.controller.target == this) {
            return true;
        }
        return false;
    }

    /**
     * Map type 2, a missing target, a target in state 6, 13 or 15, and an off-screen unit with a
     * new target all give 0. Next the target is rated 0 if it is past the level-1 range, unseen
     * and not remembered (closer than 50 pixels always counts as seen), engaged in melee by the
     * player, or in the grace countdown. Otherwise the level follows distance and a clear line of
     * sight, and crouching in cover hides a target that is not remembered.
     */
    public final int evaluateAlertLevel() {
        if (!(GameCanvas2.mapType == 2 || this.target == null || this.target.state == 6 || this.target.state == 13 || this.target.state == 15 || !this.isOnScreen() && this.target != this.trackedTarget)) {
            int dist = GameMath.approxDistance(this.posX - this.target.posX >> 8, this.posY - this.target.posY >> 8);
            if (dist > this.getTemplate().shorts[5]) {
                this.updateTrackedTarget(0);
                return 0;
            }
            if (dist >= 50 && !this.isInViewCone(this.target.posX, this.target.posY, dist) && this.target != this.trackedTarget) {
                this.noticeCountdown = 30;
                this.updateTrackedTarget(0);
                this.updateOverlay();
                return 0;
            }
            if (this.isChasedByPlayer()) {
                this.noticeCountdown = 30;
                this.updateTrackedTarget(0);
                this.updateOverlay();
                return 0;
            }
            if (!this.isInViewCone(this.target.posX, this.target.posY, dist) && this.noticeCountdown > 0) {
                --this.noticeCountdown;
                this.updateTrackedTarget(0);
                this.updateOverlay();
                return 0;
            }
            boolean clearLine = GameCanvas2.isClear(this.posX >> 8, this.posY >> 8, this.target.posX >> 8, this.target.posY >> 8);
            int targetInCover = clearLine && this.target.crouching && this.target.state != 2 && GameCanvas2.isCoveredFrom(this.target.posX >> 8, this.target.posY >> 8, this.posX >> 8, this.posY >> 8, false) && this.target != this.trackedTarget ? 1 : 0;
            int canSeeTarget = clearLine && targetInCover == 0 ? 1 : 0;
            if (dist <= this.getTemplate().shorts[3] && canSeeTarget != 0) {
                this.updateTrackedTarget(3);
                return 3;
            }
            // A remembered target keeps a chasing unit at level 2 even without line of sight.
            if (dist <= this.getTemplate().shorts[4] && (canSeeTarget != 0 || this.state == 5 && this.target == this.trackedTarget)) {
                this.updateTrackedTarget(2);
                return 2;
            }
            if (dist <= this.getTemplate().shorts[5] && canSeeTarget != 0) {
                this.updateTrackedTarget(1);
                return 1;
            }
            this.updateTrackedTarget(0);
            return 0;
        }
        this.updateTrackedTarget(0);
        return 0;
    }

    /**
     * Pixel destination; only idle, patrolling or searching units accept it, and after arriving
     * they search.
     */
    public final void orderMove(int x, int y) {
        if (this.state == 0 || this.state == 7 || this.state == 9) {
            this.moveX = x << 8;
            this.moveY = y << 8;
            this.setState(8);
        }
    }

    /**
     * Sets a new post from pixel coordinates and sends the unit there.
     */
    public final void orderGoto(int x, int y) {
        this.postX = x << 8;
        this.postY = y << 8;
        this.setState(6);
    }

    /**
     * Flees only when a draw exceeds `data[3]`, first to cover and otherwise straight away from
     * the pixel threat point. The flee distance is 50 minus a quarter of `data[3]` pixels; for
     * example, `data[3]` = 40 gives 40 pixels. The spot is used only if `canPlaceAt` accepts it.
     */
    public final void tryFlee(int x, int y) {
        if (GameMath.nextRandomBelow(100) > this.data[3]) {
            if (this.postX == -1) {
                this.postX = this.posX;
                this.postY = this.posY;
            }
            if (!this.tryTakeCover(x, y)) {
                // step directly away from the threat
                int threatX = x << 8;
                int threatY = y << 8;
                int dist = GameMath.approxDistance(threatX - this.posX, threatY - this.posY) >> 8;
                int fleeDist = 50 - (this.data[3] >> 2);
                if (dist > 0) {
                    int destX = this.posX + (this.posX - threatX) * fleeDist / dist;
                    int destY = this.posY + (this.posY - threatY) * fleeDist / dist;
                    if (this.canPlaceAt(destX, destY)) {
                        this.moveX = destX;
                        this.moveY = destY;
                        this.setState(11);
                    }
                }
            }
        }
    }

    /**
     * Turns on clipping against a vertical line at world x; `update` turns it off once more than 8
     * ticks have passed in the current state, or on death.
     */
    public final void setFlash(int x, int n2) {
        this.flashing = true;
        this.flashX = x;
    }

    /**
     * Keeps the current position as the post, then walks to the gunner spot; arriving in state 11
     * mounts the gun.
     */
    public final void assignGun(Soldier gun) {
        this.postX = this.posX;
        this.postY = this.posY;
        this.moveX = gun.getGunnerX();
        this.moveY = gun.getGunnerY();
        this.mountedGun = gun;
        this.setState(11);
    }
}
